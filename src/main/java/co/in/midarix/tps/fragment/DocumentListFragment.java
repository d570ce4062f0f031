/*
 * Attachment list of an alert or a diary entry: added over the list by AlertListAdapter and
 * DailyDiaryListAdapter (which hide the list and push this on the back stack). Shows each
 * document's icon and title with DocumentAdapter; tapping one opens the local copy or downloads it
 * first (DownloadUtils.openIfExistsElseDownload).
 */
package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.DocumentAdapter;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.utils.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

public class DocumentListFragment extends BaseFragment {

    private static final String ARG_ATTACHMENTS = "ARG_ATTACHMENTS";

    private List<FileItem> mAttachments;

    public static DocumentListFragment newInstance(List<FileItem> attachments, String title) {
        DocumentListFragment fragment = new DocumentListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(ARG_ATTACHMENTS, attachments == null ? null : new ArrayList<>(attachments));
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAttachments = (List<FileItem>) getArguments().getSerializable(ARG_ATTACHMENTS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_document_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        final DocumentAdapter adapter = new DocumentAdapter(getActivity(), mAttachments);
        listView.setAdapter(adapter);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = (FileItem) adapter.getItem(position);
                DownloadUtils.openIfExistsElseDownload(getActivity(), item);
            }
        });
        return view;
    }
}
