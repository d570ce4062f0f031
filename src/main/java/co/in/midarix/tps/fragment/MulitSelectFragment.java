/*
 * Dialog that edits the checked state of a MultiSelectionView's items on copies. Done writes the
 * selection text and the copied items back to the view; Cancel just closes, leaving the view's
 * items as they were.
 */
package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.MultiSelectAdapter;
import co.in.midarix.tps.view.MultiSelectionView;

import java.util.ArrayList;
import java.util.List;

public class MulitSelectFragment extends DialogFragment {

    /**
     * The target view, set only by newInstance.
     */
    MultiSelectionView mSpinner;

    public static MulitSelectFragment newInstance(MultiSelectionView spinner) {
        MulitSelectFragment fragment = new MulitSelectFragment();
        // The view is kept in a plain field, not in arguments. After the fragment is recreated it
        // is null, and onCreateView closes the dialog.
        fragment.mSpinner = spinner;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (mSpinner == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_multiselect, container, false);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        // The adapter works on copies, so toggles made before Cancel never reach the view's own
        // items.
        final MultiSelectAdapter adapter = new MultiSelectAdapter(getActivity(), mSpinner.isAllOptionEnable, getCopyOfItems(mSpinner.items));
        listView.setAdapter(adapter);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSpinner.setText(adapter.getSelectedItemString());
                // The view's list is replaced by the adapter's list rather than being updated in
                // place.
                mSpinner.items = adapter.getItems();
                dismiss();
            }
        });

        return view;
    }

    /**
     * A null list gives an empty one. Each item is rebuilt from its title and checked state, so
     * later toggles do not touch the originals.
     */
    private List<MultiSelectAdapter.Item> getCopyOfItems(List<MultiSelectAdapter.Item> items) {
        List<MultiSelectAdapter.Item> listItems = new ArrayList<>();
        if (items != null) {
            for (MultiSelectAdapter.Item item : items) {
                listItems.add(new MultiSelectAdapter.Item(item.title, item.isChecked()));
            }
        }
        return listItems;
    }
}
