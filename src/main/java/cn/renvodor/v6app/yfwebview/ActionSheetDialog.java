/*
 * Shows a bottom sheet of text menu entries and reports the tapped entry's text to a listener.
 * newInstance stores the names in the fragment arguments, onViewCreated reads them back into a
 * MenuAdapter, and each MenuViewHolder forwards a tap to the listener and then dismisses the
 * sheet. The listener is set with setListener after creation, lives only in a field and is cleared
 * in onDetach.
 */
package cn.renvodor.v6app.yfwebview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.jxjtjt.jtApp.R;

public class ActionSheetDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    private OnMenuClickListener listener;

    /**
     * Names go into the arguments Bundle rather than a field so the framework can hand them back
     * when it recreates the fragment.
     */
    public static ActionSheetDialog newInstance(String[] menuNames) {
        ActionSheetDialog fragment = new ActionSheetDialog();
        Bundle args = new Bundle();
        args.putStringArray("menuNames", menuNames);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_action_sheet_dialog, container, false);
    }

    /**
     * Clearing the listener on detach means the sheet stops holding its host; a recreated sheet
     * has no listener until setListener is called again.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The inflated root is cast directly, so fragment_action_sheet_dialog must have a
        // RecyclerView as its root view; without arguments no adapter is set and the list stays
        // empty.
        final RecyclerView list = (RecyclerView) view;
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        Bundle arguments = getArguments();
        if (arguments != null) {
            list.setAdapter(new MenuAdapter(arguments.getStringArray("menuNames")));
        }
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
        private final String[] menuNames;

        MenuAdapter(String[] menuNames) {
            this.menuNames = menuNames;
        }

        @Override
        public int getItemCount() {
            return menuNames.length;
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            holder.textView.setText(menuNames[position]);
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }
    }

    private class MenuViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        MenuViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_action_sheet_dialog_item, parent, false));
            textView = itemView.findViewById(R.id.text_menu_item);
            textView.setOnClickListener(this::onItemClick);
        }

        /**
         * The entry is identified by its displayed text, so the listener cannot tell apart two
         * entries with the same label. With no listener the tap is ignored and the sheet stays
         * open.
         */
        private void onItemClick(View view) {
            if (listener == null) {
                return;
            }
            String name = textView.getText().toString();
            listener.onMenuClick(name);
            ActionSheetDialog.this.dismiss();
        }
    }
}
