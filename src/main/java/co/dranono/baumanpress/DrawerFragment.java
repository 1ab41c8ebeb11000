/*
 * Shows a book's table of contents as an expandable tree inside the reader's drawer. onCreate
 * takes the BookListing from the hosting activity's intent, reads that book's preferences file
 * through BookFileManager and parses it into TocItem entries. onCreateView turns those entries
 * into TreeNodes with getRoot and the recursive addChildren, each drawn by a TocHolder. A click on
 * a leaf entry sends its page number, and the back button a return request, to the listener that
 * the host activity provides.
 */
package co.dranono.baumanpress;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.dranono.baumanpress.helpers.BookFileManager;
import co.dranono.baumanpress.models.BookListing;
import co.dranono.baumanpress.models.TocItem;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

public class DrawerFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * Both stay null when the intent has no extras or no book, which leaves the tree empty.
     */
    private BookListing current_book;
    private TocItem[] tocItems;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getActivity().getIntent().getExtras();
        if (mBundle != null) {
            current_book = (BookListing) mBundle.getSerializable(BooksActivity.BOOK_EXTRA);
            if (current_book != null) {
                BookFileManager bookFileManager = new BookFileManager(getActivity());
                String preferencesStr = bookFileManager.getStringFromFile(BookFileManager.preferencesFileName, bookFileManager.getBookDirName(current_book));
                tocItems = TocItem.getItemsFromSource(preferencesStr);
            }
        }
            // Replaces the listener set in onAttach with the same activity cast to ReaderActivity,
            // so the fragment can only be hosted by ReaderActivity.
            mListener = (ReaderActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_drawer, container, false);
        RelativeLayout tocContainer = view.findViewById(R.id.tree_view_holder);
        TreeNode root = getRoot();

        AndroidTreeView tView = new AndroidTreeView(getActivity(), root);
        TreeNode.TreeNodeClickListener listener = new TreeNode.TreeNodeClickListener() {
            @Override
            public void onClick(TreeNode node, Object value) {
                // Only leaf entries open a page
                TocItem tocItem = (TocItem)value;
                // An entry counts as a leaf when its children array is null or empty; for example
                // an entry with two children does not call pageSelected.
                if(tocItem.children != null){
                    if (tocItem.children.length==0){
                        mListener.pageSelected(((TocItem)value).page);
                    }
                }else{
                    mListener.pageSelected(((TocItem)value).page);
                }
            }
        };
        tView.setDefaultNodeClickListener(listener);
        tocContainer.addView(tView.getView());
        RelativeLayout backButton = view.findViewById(R.id.goBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.goBackToLibrary();
            }
        });
        return view;
    }


    /**
     * The null check matters because onDetach clears the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early with a clearer message when the host does not implement the listener
            // interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void goBackToLibrary();

        void pageSelected(int page);
    }

    /**
     * Returns a bare root when no contents were parsed; otherwise each top-level entry becomes a
     * child of the root and its own subtree is added.
     */
    public TreeNode getRoot(){
        TreeNode root = TreeNode.root();
        if (tocItems != null) {
            for (int i = 0; i < tocItems.length; i++) {
                TreeNode parent = new TreeNode(tocItems[i]);
                parent.setViewHolder(new TocHolder(getActivity()));
                root.addChild(parent);
                addChildren(parent, tocItems[i]);
            }
        }
        return root;
    }

    /**
     * Recurses once per nesting level, giving every node its own TocHolder so each entry draws its
     * own view.
     */
    public void addChildren(TreeNode root, TocItem parent){
        if (parent.children != null) {
            for (int i=0;i<parent.children.length;i++) {
                TreeNode child = new TreeNode(parent.children[i]);
                child.setViewHolder(new TocHolder(getActivity()));
                root.addChild(child);
                addChildren(child, parent.children[i]);
            }
        }
    }

    public class TocHolder extends TreeNode.BaseNodeViewHolder<TocItem>{



        public TocHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(TreeNode node, TocItem value) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.tocitem, null, false);
            TextView tvValue = view.findViewById(R.id.node_value);
            // Html.fromHtml followed by toString keeps only the text, so an entry name such as
            // "<b>Глава 1</b>" appears as "Глава 1".
            tvValue.setText(Html.fromHtml(value.name).toString());

            return view;
        }
    }
}
