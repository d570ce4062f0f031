// Stands in for the school's server: the files module. Deleting recent uploads (kept by
// SchoolServer.recentUpload), the class gallery (folders, pictures, search, the pictures a user is
// tagged in), tags, photo orders and the school admin's report of who installed the app. Seeded
// from the "files" section of seed.json; everything the app posts is kept in memory.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

class Files implements SchoolServer.Module {
    private final SchoolServer mServer;
    private final Store mStore;
    /** Folders and pictures: FileItem fields plus created_at and tags ([{_id, user_id, name}]). */
    private final JsonArray mGallery;
    /** {_id, user_id, file_ids, status (1 pending, 2 processing, 3 completed), created_at}. */
    private final JsonArray mOrders;
    /** Parents who had installed the app before the start: {mobile, last_login_day}. */
    private final JsonArray mInstalled;

    Files(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("files");
        mGallery = seed.has("gallery") ? seed.getAsJsonArray("gallery") : new JsonArray();
        mOrders = seed.has("orders") ? seed.getAsJsonArray("orders") : new JsonArray();
        mInstalled = seed.has("installed") ? seed.getAsJsonArray("installed") : new JsonArray();
        for (JsonObject item : Store.objects(mGallery)) {
            dated(item);
            if (item.has("path")) {
                String path = Store.str(item, "path");
                store.uploads.put(path, new Store.Upload(path, "image/png", png(path)));
            }
        }
        for (JsonObject order : Store.objects(mOrders)) {
            dated(order);
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("PUT", "/api/recent-upload/delete")) {
            return deleteRecentUploads(c);
        } else if (c.is("GET", "/api/gallery/tags/*")) {
            mServer.user(c);
            return tags(galleryItem(c.param(0)));
        } else if (c.is("PUT", "/api/gallery/tags/*")) {
            return addTag(c, galleryItem(c.param(0)));
        } else if (c.is("DELETE", "/api/gallery/tags/*/*")) {
            return removeTag(c, galleryItem(c.param(0)), c.param(1));
        } else if (c.is("PUT", "/api/gallery/delete")) {
            return deleteGalleryItems(c);
        } else if (c.is("POST", "/api/gallery")) {
            return addGalleryItems(c);
        } else if (c.is("PUT", "/api/gallery/*")) {
            return rename(c, galleryItem(c.param(0)));
        } else if (c.is("GET", "/api/gallery/my-photo-in-gallery/*/*")) {
            mServer.user(c);
            return page(taggedIn(c.query.get("id")), c.param(0), c.param(1), "files");
        } else if (c.is("GET", "/api/gallery/filter/*/*/*")) {
            return page(search(c, c.param(0), null), c.param(1), c.param(2), "files");
        } else if (c.is("GET", "/api/gallery/filter/*/*/*/*")) {
            return page(search(c, c.param(0), c.param(1)), c.param(2), c.param(3), "files");
        } else if (c.is("GET", "/api/gallery/*/*/*")) {
            return page(folder(c, c.param(0), ""), c.param(1), c.param(2), "files");
        } else if (c.is("GET", "/api/gallery/*/*/*/*")) {
            return page(folder(c, c.param(0), c.param(1)), c.param(2), c.param(3), "files");
        } else if (c.is("GET", "/api/user/student-teacher-list/*")) {
            return studentsAndTeachers(c, mServer.knownClass(c.param(0)));
        } else if (c.is("GET", "/api/file-order/*/*")) {
            return page(orders(mServer.user(c)), c.param(0), c.param(1), "data");
        } else if (c.is("POST", "/api/file-order")) {
            return placeOrder(c);
        } else if (c.is("DELETE", "/api/file-order/*")) {
            return cancelOrder(c, c.param(0));
        } else if (c.is("GET", "/api/downloads")) {
            return downloads(c);
        }
        return null;
    }

    // ---- recent uploads

    private JsonElement deleteRecentUploads(SchoolServer.Call c) {
        JsonObject user = mServer.user(c);
        List<JsonObject> doomed = new ArrayList<>();
        for (String id : ids(c.json(), "recent_upload_ids", "Please choose the files to delete")) {
            JsonObject upload = Store.find(mStore.recentUploads, id);
            if (upload == null || !Store.str(upload, "user_id").equals(Store.str(user, "_id"))) {
                throw new SchoolServer.ApiError(404, "No upload with id " + id);
            }
            doomed.add(upload);
        }
        for (JsonObject upload : doomed) {
            mStore.recentUploads.remove(upload);
        }
        return new JsonObject();
    }

    // ---- the gallery

    private JsonObject galleryItem(String id) {
        JsonObject item = Store.find(mGallery, id);
        if (item == null) {
            throw new SchoolServer.ApiError(404, "No gallery item with id " + id);
        }
        return item;
    }

    /** The folder's folders first, then its files, newest first; "?type=" keeps one file type. */
    private List<JsonObject> folder(SchoolServer.Call c, String classId, String folderId) {
        mServer.user(c);
        mServer.knownClass(classId);
        if (!folderId.isEmpty() && !isDirectory(galleryItem(folderId))) {
            throw new SchoolServer.ApiError(404, "No folder with id " + folderId);
        }
        String type = c.query.get("type");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : ofClass(classId)) {
            if (Store.str(item, "parent_id").equals(folderId) && (type == null || isDirectory(item)
                    || type.equals(Store.str(item, "file_type")))) {
                list.add(item);
            }
        }
        return list;
    }

    /** Items of the class (under the folder, at any depth, when one is given) whose title holds the
     *  search terms and that were added between start_date and end_date. */
    private List<JsonObject> search(SchoolServer.Call c, String classId, String folderId) {
        mServer.user(c);
        mServer.knownClass(classId);
        String terms = c.query.containsKey("search_terms") ? c.query.get("search_terms").trim().toLowerCase() : "";
        LocalDate start = date(c.query.get("start_date"));
        LocalDate end = date(c.query.get("end_date"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : ofClass(classId)) {
            LocalDate added = LocalDate.parse(Store.str(item, "created_at").substring(0, 10));
            if (Store.str(item, "title").toLowerCase().contains(terms) && (start == null || !added.isBefore(start))
                    && (end == null || !added.isAfter(end)) && (folderId == null || isUnder(item, folderId))) {
                list.add(item);
            }
        }
        return list;
    }

    private List<JsonObject> taggedIn(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : Store.objects(mGallery)) {
            for (JsonObject tag : Store.objects(item.getAsJsonArray("tags"))) {
                if (Store.str(tag, "user_id").equals(userId)) {
                    list.add(item);
                    break;
                }
            }
        }
        return list;
    }

    private List<JsonObject> ofClass(String classId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : Store.objects(mGallery)) {
            if (item.getAsJsonArray("class_id").contains(new JsonPrimitive(classId))) {
                list.add(item);
            }
        }
        return list;
    }

    private boolean isUnder(JsonObject item, String folderId) {
        JsonObject parent = Store.find(mGallery, Store.str(item, "parent_id"));
        return parent != null && (Store.str(parent, "_id").equals(folderId) || isUnder(parent, folderId));
    }

    private static boolean isDirectory(JsonObject item) {
        return item.has("is_directory") && item.get("is_directory").getAsBoolean();
    }

    /** A new folder (title, no files) or pictures from the teacher's recent uploads, in the class teacher's class. */
    private JsonElement addGalleryItems(SchoolServer.Call c) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject body = c.json();
        List<String> classIds = ids(body, "class_id", "Please choose a class");
        for (String classId : classIds) {
            mustTeachClass(teacher, classId);
        }
        String parentId = Store.str(body, "parent_id");
        if (!parentId.isEmpty() && !isDirectory(galleryItem(parentId))) {
            throw new SchoolServer.ApiError(404, "No folder with id " + parentId);
        }
        JsonArray files = body.has("files") ? body.getAsJsonArray("files") : new JsonArray();
        String now = Store.now();
        List<JsonObject> added = new ArrayList<>();
        if (files.size() == 0) {
            String title = Store.str(body, "title").trim();
            if (title.isEmpty()) {
                throw new SchoolServer.ApiError(400, "Please enter the folder's name");
            }
            JsonObject folder = newItem(title, parentId, classIds, now);
            folder.addProperty("is_directory", true);
            added.add(folder);
        }
        for (JsonObject file : Store.objects(files)) {
            String path = Store.str(file, "path");
            if (!mStore.uploads.containsKey(path)) {
                throw new SchoolServer.ApiError(400, "The file " + Store.str(file, "title") + " is not uploaded");
            }
            JsonObject item = newItem(Store.str(file, "title"), parentId, classIds, now);
            item.addProperty("path", path);
            item.addProperty("file_type", SchoolServer.fileType(path));
            item.addProperty("reference_number", "");
            item.addProperty("is_allow_download", true);
            added.add(item);
        }
        JsonArray result = new JsonArray();
        for (JsonObject item : added) {
            mGallery.add(item);
            result.add(fileJson(item));
        }
        return result;
    }

    /** Items added in one call share their time, so they keep the order they were sent in. */
    private JsonObject newItem(String title, String parentId, List<String> classIds, String now) {
        JsonObject item = new JsonObject();
        item.addProperty("_id", mStore.newId("gal"));
        item.addProperty("title", title);
        item.addProperty("is_directory", false);
        item.addProperty("parent_id", parentId);
        JsonArray classes = new JsonArray();
        for (String classId : classIds) {
            classes.add(classId);
        }
        item.add("class_id", classes);
        item.addProperty("created_at", now);
        item.add("tags", new JsonArray());
        return item;
    }

    private JsonElement rename(SchoolServer.Call c, JsonObject item) {
        JsonObject teacher = mServer.teacher(c);
        mustTeachItem(teacher, item);
        JsonObject body = c.json();
        String title = Store.str(body, "title").trim();
        if (title.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter a name");
        }
        item.addProperty("title", title);
        if (body.has("reference_number")) {
            item.addProperty("reference_number", Store.str(body, "reference_number").trim());
        }
        return fileJson(item);
    }

    /** Removes the chosen items, and everything inside a chosen folder. */
    private JsonElement deleteGalleryItems(SchoolServer.Call c) {
        JsonObject teacher = mServer.teacher(c);
        List<JsonObject> chosen = new ArrayList<>();
        for (String id : ids(c.json(), "directory_ids", "Please choose the items to delete")) {
            JsonObject item = galleryItem(id);
            mustTeachItem(teacher, item);
            chosen.add(item);
        }
        List<JsonObject> doomed = new ArrayList<>(chosen);
        for (JsonObject item : Store.objects(mGallery)) {
            for (JsonObject folder : chosen) {
                if (isUnder(item, Store.str(folder, "_id")) && !doomed.contains(item)) {
                    doomed.add(item);
                }
            }
        }
        for (JsonObject item : doomed) {
            mGallery.remove(item);
        }
        return new JsonObject();
    }

    private void mustTeachItem(JsonObject teacher, JsonObject item) {
        for (JsonElement classId : item.getAsJsonArray("class_id")) {
            mustTeachClass(teacher, classId.getAsString());
        }
    }

    private void mustTeachClass(JsonObject teacher, String classId) {
        JsonObject schoolClass = mStore.classById(classId);
        if (schoolClass == null) {
            throw new SchoolServer.ApiError(404, "No class with id " + classId);
        }
        if (!mStore.isClassTeacher(teacher, schoolClass)) {
            throw new SchoolServer.ApiError(403, "Only the class teacher can change the class's gallery");
        }
    }

    /** model/FileItem: the stored item without its tags. */
    private static JsonObject fileJson(JsonObject item) {
        JsonObject json = item.deepCopy();
        json.remove("tags");
        return json;
    }

    // ---- tags

    private static JsonElement tags(JsonObject item) {
        JsonObject result = new JsonObject();
        result.add("tags", item.getAsJsonArray("tags").deepCopy());
        return result;
    }

    private JsonElement addTag(SchoolServer.Call c, JsonObject item) {
        mServer.user(c);
        JsonObject body = c.json();
        String userId = Store.str(body, "user_id");
        if (userId.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please choose the person to tag");
        }
        JsonObject person = mStore.userById(userId);
        if (person == null) {
            throw new SchoolServer.ApiError(404, "No user with id " + userId);
        }
        JsonArray tags = item.getAsJsonArray("tags");
        for (JsonObject tag : Store.objects(tags)) {
            if (Store.str(tag, "user_id").equals(userId)) {
                throw new SchoolServer.ApiError(400, Store.str(tag, "name") + " is already tagged");
            }
        }
        String name = Store.str(body, "name").trim();
        JsonObject tag = new JsonObject();
        tag.addProperty("_id", mStore.newId("tag"));
        tag.addProperty("user_id", userId);
        tag.addProperty("name", name.isEmpty() ? Store.str(person, "first_name") : name);
        tags.add(tag);
        return tags(item);
    }

    private JsonElement removeTag(SchoolServer.Call c, JsonObject item, String tagId) {
        mServer.user(c);
        JsonObject tag = Store.find(item.getAsJsonArray("tags"), tagId);
        if (tag == null) {
            throw new SchoolServer.ApiError(404, "No tag with id " + tagId);
        }
        item.getAsJsonArray("tags").remove(tag);
        return tags(item);
    }

    /** The approved students of the class and its teachers (class teacher and subject teachers). */
    private JsonElement studentsAndTeachers(SchoolServer.Call c, String classId) {
        mServer.user(c);
        JsonArray list = new JsonArray();
        for (JsonObject student : mStore.studentsOfClass(classId, true)) {
            list.add(person(student));
        }
        JsonObject schoolClass = mStore.classById(classId);
        for (JsonObject teacher : Store.objects(mStore.teachers)) {
            boolean classTeacher = schoolClass != null && mStore.isClassTeacher(teacher, schoolClass);
            if (classTeacher || mStore.teaching(teacher, classId) != null) {
                list.add(person(teacher));
            }
        }
        return list;
    }

    /** model/User: names and picture, no token. */
    private static JsonObject person(JsonObject user) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"_id", "first_name", "middle_name", "last_name", "profile_image"}) {
            Store.putIfSet(json, key, Store.str(user, key));
        }
        return json;
    }

    // ---- photo orders

    /** model/OrderPhoto rows of the user's orders, newest first. */
    private List<JsonObject> orders(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject order : Store.objects(mOrders)) {
            if (Store.str(order, "user_id").equals(Store.str(user, "_id"))) {
                JsonObject row = new JsonObject();
                row.addProperty("_id", Store.str(order, "_id"));
                row.addProperty("created_at", Store.str(order, "created_at"));
                row.addProperty("status", order.get("status").getAsInt());
                row.addProperty("total_files", order.getAsJsonArray("file_ids").size());
                list.add(row);
            }
        }
        return list;
    }

    private JsonElement placeOrder(SchoolServer.Call c) {
        JsonObject user = mServer.user(c);
        List<String> fileIds = ids(c.json(), "file_ids", "Please add photos to the order");
        JsonArray files = new JsonArray();
        for (String id : fileIds) {
            JsonObject item = Store.find(mGallery, id);
            if (item == null || !"images".equals(Store.str(item, "file_type"))) {
                throw new SchoolServer.ApiError(404, "No photo with id " + id);
            }
            files.add(id);
        }
        JsonObject order = new JsonObject();
        order.addProperty("_id", mStore.newId("ord"));
        order.addProperty("user_id", Store.str(user, "_id"));
        order.add("file_ids", files);
        order.addProperty("status", 1);
        order.addProperty("created_at", Store.now());
        mOrders.add(order);
        return order.deepCopy();
    }

    private JsonElement cancelOrder(SchoolServer.Call c, String orderId) {
        JsonObject user = mServer.user(c);
        JsonObject order = Store.find(mOrders, orderId);
        if (order == null || !Store.str(order, "user_id").equals(Store.str(user, "_id"))) {
            throw new SchoolServer.ApiError(404, "No order with id " + orderId);
        }
        if (order.get("status").getAsInt() != 1) {
            throw new SchoolServer.ApiError(400, "Only a pending order can be cancelled");
        }
        mOrders.remove(order);
        return new JsonObject();
    }

    // ---- the admin's download report

    /** model/Downloads per class: a student counts as a download once a parent's mobile has logged in. */
    private JsonElement downloads(SchoolServer.Call c) {
        JsonObject admin = mServer.teacher(c);
        if (!mStore.isAdmin(admin)) {
            throw new SchoolServer.ApiError(403, "Only a school admin can see the downloads");
        }
        JsonArray list = new JsonArray();
        for (JsonObject schoolClass : Store.objects(mStore.classes)) {
            JsonObject row = mStore.classJson(schoolClass, null);
            JsonArray students = new JsonArray();
            int downloads = 0;
            for (JsonObject student : mStore.studentsOfClass(Store.str(schoolClass, "_id"), false)) {
                JsonObject data = person(student);
                data.remove("profile_image");
                data.addProperty("student_session_detail_id", Store.str(student, "student_session_detail_id"));
                String lastLogin = lastLogin(Store.str(student, "mobile"));
                data.addProperty("is_register", lastLogin != null);
                if (lastLogin != null) {
                    data.addProperty("last_login", lastLogin);
                    downloads++;
                }
                students.add(data);
            }
            row.addProperty("class_downloads", downloads);
            row.add("student_data", students);
            list.add(row);
        }
        return list;
    }

    private String lastLogin(String mobile) {
        if (mStore.lastLogins.containsKey(mobile)) {
            return mStore.lastLogins.get(mobile);
        }
        for (JsonObject installed : Store.objects(mInstalled)) {
            if (Store.str(installed, "mobile").equals(mobile)) {
                return at9(installed.get("last_login_day").getAsInt());
            }
        }
        return null;
    }

    // ---- helpers

    /** {total, <key>: the rows from start to end (1-based, end exclusive)}. */
    private static JsonElement page(List<JsonObject> rows, String start, String end, String key) {
        int from = number(start);
        int to = number(end);
        if (from < 1 || to < from) {
            throw new SchoolServer.ApiError(400, "Bad page " + start + "/" + end);
        }
        rows.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                if (isDirectory(a) != isDirectory(b)) {
                    return isDirectory(a) ? -1 : 1;
                }
                return Store.str(b, "created_at").compareTo(Store.str(a, "created_at"));
            }
        });
        JsonArray data = new JsonArray();
        for (int i = from - 1; i < Math.min(to - 1, rows.size()); i++) {
            data.add(key.equals("files") ? fileJson(rows.get(i)) : rows.get(i).deepCopy());
        }
        JsonObject result = new JsonObject();
        result.add(key, data);
        result.addProperty("total", rows.size());
        return result;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new SchoolServer.ApiError(400, "Not a number: " + text);
        }
    }

    /** The non-empty list of strings under key, else 400 with the message. */
    private static List<String> ids(JsonObject body, String key, String message) {
        List<String> ids = new ArrayList<>();
        if (body.has(key) && body.get(key).isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray(key)) {
                ids.add(id.getAsString());
            }
        }
        if (ids.isEmpty()) {
            throw new SchoolServer.ApiError(400, message);
        }
        return ids;
    }

    /** A date the app sends (yyyy-M-d), or null when none is given. */
    private static LocalDate date(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] parts = text.trim().split("-");
        try {
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            throw new SchoolServer.ApiError(400, "Not a date: " + text);
        }
    }

    /** Turns the seed's created_day (days from the start) into created_at. */
    private static void dated(JsonObject row) {
        row.addProperty("created_at", at9(row.remove("created_day").getAsInt()));
    }

    /** 9 in the morning (local time) so many days from today, in the server's ISO format. */
    private static String at9(int dayOffset) {
        return LocalDate.parse(Store.day(dayOffset)).atTime(9, 0).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
    }

    /** A small picture of one colour, picked from the name: the seeded gallery pictures. */
    private static byte[] png(String name) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
