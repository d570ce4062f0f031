/*
 * Lists the four user types, each with a display label returned by toString() and an integer code
 * returned by toInteger(); getUserType maps a code back to its label.
 */
package co.in.midarix.tps.utils;

public enum UserType {
    ADMIN("Admin", 0), TEACHER("Teacher", 1), PARENT("Parent", 2), STUDENT("Student", 3);

    private String stringValue;
    private int intValue;

    UserType(String toString, int value) {
        stringValue = toString;
        intValue = value;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    public int toInteger() {
        return intValue;
    }

    /**
     * Codes 0 to 3 match each constant's toInteger() value; any other code returns null.
     */
    public static String getUserType(int type) {
        String userType = null;
        switch (type) {
            case 0:
                userType = UserType.ADMIN.toString();
                break;
            case 1:
                userType = UserType.TEACHER.toString();
                break;
            case 2:
                userType = UserType.PARENT.toString();
                break;
            case 3:
                userType = UserType.STUDENT.toString();
                break;
        }
        return userType;
    }
}
