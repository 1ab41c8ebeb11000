/*
 * Shows the user's stored books from BookDbHelper newest-first in a list, lets the user open one
 * through the host activity, delete checked ones in a multi-select action mode, and open an info
 * dialog. A broadcast receiver registered in onCreate listens for purchase-registration events.
 * The start event stores the book in loadingBook and fills a separate placeholder cell; success or
 * failure hides that cell and reloads the list. bookList and the adapter's items always point at
 * the same reversed array, so a click position and a checked position map to the same BookListing.
 * onResume redraws the placeholder if a registration is still under way and reloads the data.
 */
package co.dranono.baumanpress;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.dranono.baumanpress.helpers.BookFileManager;
import co.dranono.baumanpress.helpers.UrlHelper;
import co.dranono.baumanpress.httpWorkers.BookImageHttpDownloader;
import co.dranono.baumanpress.httpWorkers.BookPurchaseRegistrationIntentService;
import co.dranono.baumanpress.models.BookDbHelper;
import co.dranono.baumanpress.models.BookListing;
import co.dranono.baumanpress.util.InfoViewBuilder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Arrays;
import java.util.Collections;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link co.dranono.baumanpress.MyBooksFragment.OnMyBooksInteractionListener}
 * interface.
 */
public class MyBooksFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Book whose purchase registration has started but not finished, or null when none is running.
	 * The receiver sets it, bookLoaded clears it, and onResume applies it again because the view
	 * may have been rebuilt in the meantime.
	 */
	public BookListing loadingBook;
	private Picasso picasso;
	/**
	 * Lives from onCreate to onDestroy, so events can arrive while no view exists; its handlers
	 * pass getView(), which may then be null.
	 */
	private MyReceiver receiver;

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Read from the arguments bundle in onCreate; newInstance stores nothing under either key, so
	 * both are null when the fragment is created through it.
	 */
	private String mParam1;
	private String mParam2;

	/**
	 * Set in onAttach and cleared in onDetach; onItemClick checks it for null, so clicks after
	 * detaching are ignored.
	 */
	private OnMyBooksInteractionListener mListener;

	/**
	 * The fragment's ListView/GridView.
	 */
	private AbsListView mListView;

	/**
	 * The Adapter which will be used to populate the ListView/GridView with
	 * Views.
	 */
	private MyBooksAdapter mAdapter;

	// listing of avaliable books
	private BookListing[] bookList;

	/**
	 * Creates the fragment with an empty arguments bundle, which the framework restores when it
	 * recreates the fragment through the empty constructor.
	 */
	public static MyBooksFragment newInstance() {
		MyBooksFragment fragment = new MyBooksFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public MyBooksFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Shared image loader, used here only for the placeholder cell's cover.
		picasso = BookImageHttpDownloader.getImageLoader(getActivity());
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		BookDbHelper helper = new BookDbHelper(getActivity());
		// A null result becomes an empty array, so later length checks and the adapter never see
		// null.
		BookListing[] items = helper.getAllBooks();
		if (items == null) {
			items = new BookListing[]{};
		}

		// Arrays.asList writes through to the array, so this reverses items in place: [A, B, C]
		// becomes [C, B, A], putting the last book returned first.
		Collections.reverse(Arrays.asList(items));
		bookList = items;

		// setup receiver
		receiver = new MyReceiver();
		// register broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// These three actions are the only ones onReceive tells apart.
		filter.addAction(BooksActivity.START_REGISTERING_PURCHASE_ACTION);
		filter.addAction(BookPurchaseRegistrationIntentService.SUCCESSFUL_REGISTRATION_ACTION);
		filter.addAction(BookPurchaseRegistrationIntentService.UNSUCCESSFUL_REGISTRATION_ACTION);
		// Registered on the activity rather than the fragment, so onDestroy must unregister it
		// from that same activity.
		getActivity().registerReceiver(receiver, filter);

		// The adapter keeps the same array object as bookList, so index i in either refers to the
		// same book.
		mAdapter = new MyBooksAdapter(getActivity(), items);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mybook, container, false);
		// setup the list
		mListView = view.findViewById(android.R.id.list);
		// onCreate runs before onCreateView, so mAdapter already exists here.
		mListView.setAdapter(mAdapter);
		// Set OnItemClickListener so we can be notified on item clicks
		mListView.setOnItemClickListener(this);
		// setup choice mode
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		// In modal multiple-choice mode a long press starts an action mode in which rows are
		// checked; deleteSelectedItems reads those checked positions.
		mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(android.view.ActionMode actionMode, int i, long l, boolean b) {

			}

			@Override
			public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
				boolean processed = false;
				switch (menuItem.getItemId()) {
					// Deletes the checked rows, then finish() ends the action mode and clears the
					// checks; any other item returns false so it is not treated as handled.
					case R.id.menu_delete:
						deleteSelectedItems();
						actionMode.finish();
						processed = true;
						break;
				}
				return processed;
			}

			@Override
			public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
				MenuInflater inflater = actionMode.getMenuInflater();
				inflater.inflate(R.menu.mybooks_context_menu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode actionMode) {

			}

			@Override
			public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
				// Returning false reports that the menu was not changed.
				return false;
			}
		});
		// Only shows the empty message; reloadData later toggles it both ways.
		if (bookList.length < 1) {
			TextView noBooks = view.findViewById(R.id.noBooksText);
			noBooks.setVisibility(View.VISIBLE);
		}
		return view;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_my_books, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch (item.getItemId()) {
			// The info item opens the dialog; any other item falls through to the base class and
			// returns its result.
			case R.id.info:
				showInfo();
				processed = true;
				break;
			default:
				processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	public void showInfo() {
		// Passing true to customView wraps the info view in a scroll view, so long content can
		// scroll.
		boolean wrapInScrollView = true;
		InfoViewBuilder builder = new InfoViewBuilder(getActivity());
		View infoView = builder.buildView();
		new MaterialDialog.Builder(getActivity())
			.title("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f")
			.customView(infoView, wrapInScrollView)
			.positiveText("\u041e\u043a")
			.show();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement OnMyBooksInteractionListener makes attaching fail
			// with a ClassCastException naming the activity.
			mListener = (OnMyBooksInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
				+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		View view = getView();
		// Shows the placeholder again for a registration still running, then reloads in case books
		// changed while paused.
		if (loadingBook != null) {
			setLoadingBook(loadingBook, view);
		}
		this.reloadData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (null != mListener) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			BookListing bookListing = bookList[position];
			mListener.bookChosen(bookListing);
		}
	}

	/**
	 * The default content for this Fragment has a TextView that is shown when
	 * the list is empty. If you would like to change the text, call this method
	 * to supply the text it should use.
	 */
	public void setEmptyText(CharSequence emptyText) {
		// Acts only if the list has an empty view that is a TextView; mListView must exist, so
		// this must be called after onCreateView.
		View emptyView = mListView.getEmptyView();

		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(emptyText);
		}
	}

	public void reloadData() {
		// getActivity is null when detached, for example when a broadcast arrives late; nothing is
		// reloaded then.
		if (this.getActivity() != null) {
			BookDbHelper helper = new BookDbHelper(this.getActivity());
			BookListing[] items = helper.getAllBooks();
			if (items == null) {
				items = new BookListing[]{};
			}
			View view = this.getView();
			if (view != null) {
				TextView noBooks = view.findViewById(R.id.noBooksText);
				// The message is visible exactly when no books are stored.
				noBooks.setVisibility(items.length > 0 ? View.GONE : View.VISIBLE);
			}
			// Same newest-first ordering as onCreate; both references get the new array so
			// positions stay consistent, and notifyDataSetChanged makes the list ask for getCount
			// and getView again.
			Collections.reverse(Arrays.asList(items));
			bookList = items;
			mAdapter.items = bookList;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fills the separate temp_book_listing cell, not a list row, and makes it visible; with a null
	 * rootview nothing happens, and onResume applies loadingBook later.
	 */
	public void setLoadingBook(BookListing book, View rootview) {
		if (rootview != null) {
			RelativeLayout temp_cell = rootview.findViewById(R.id.temp_book_listing);
			TextView titleView = temp_cell.findViewById(R.id.title);
			TextView authorsView = temp_cell.findViewById(R.id.authors);
			TextView typeView = temp_cell.findViewById(R.id.type);
			titleView.setText(book.title);
			authorsView.setText(book.authors);
			typeView.setText(book.type);

			ImageView imageView = temp_cell.findViewById(R.id.cover);
			String imagelink = UrlHelper.getCoverUrl(book, getActivity());
			picasso.load(imagelink)
				.fit()
				.centerInside()
				.into(imageView, new Callback() {
					@Override
					public void onSuccess() {
						// Once the cover arrives, the view two levels above the image is asked to
						// lay out again, so it is measured with the loaded image.
						imageView.getParent().getParent().requestLayout();
					}

					@Override
					public void onError() {

					}
				});
			temp_cell.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used for both success and failure; clearing loadingBook first keeps onResume from showing
	 * the placeholder again, and reloadData shows the book if it was stored.
	 */
	public void bookLoaded(View rootview) {
		this.loadingBook = null;
		if (rootview != null) {
			RelativeLayout temp_cell = rootview.findViewById(R.id.temp_book_listing);
			temp_cell.setVisibility(View.GONE);
		}
		this.reloadData();
	}

	public void deleteSelectedItems() {
		BookDbHelper helper = new BookDbHelper(getActivity());
		BookFileManager manager = new BookFileManager(getActivity());
		// Every position is checked; get(i) is false for positions never checked.
		int len = mListView.getCount();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for (int i = 0; i < len; i++)
			if (checked.get(i)) {
				// Taken from the adapter's array, which is the array on screen, so the checked
				// position picks the shown book.
				BookListing item = mAdapter.items[i];
				// Both the database record and the book's folder are removed; the list is reloaded
				// once after all deletions.
				helper.deleteBook(item);
				manager.deleteBookFolder(item);
			}
		reloadData();
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnMyBooksInteractionListener {
		public void onFragmentInteraction(String id);

		public void bookChosen(BookListing bookListing);
	}

	public class MyReceiver extends BroadcastReceiver {
		public MyReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The start event carries the book as a serializable extra under BOOK_EXTRA.
			if (intent.getAction().equals(BooksActivity.START_REGISTERING_PURCHASE_ACTION)) {
				BookListing bookListing = (BookListing) intent.getSerializableExtra(BooksActivity.BOOK_EXTRA);
				loadingBook = bookListing;
				setLoadingBook(loadingBook, getView());
			} else if (intent.getAction().equals(BookPurchaseRegistrationIntentService.SUCCESSFUL_REGISTRATION_ACTION)) {
				// Success and failure are handled the same way.
				bookLoaded(getView());
			} else if (intent.getAction().equals(BookPurchaseRegistrationIntentService.UNSUCCESSFUL_REGISTRATION_ACTION)) {
				bookLoaded(getView());
			}
		}

	}

	/**
	 * Passes -1 as the layout resource because getView inflates its own row layout; getCount reads
	 * the items field, which reloadData replaces.
	 */
	private class MyBooksAdapter extends ArrayAdapter<BookListing> {
		private BookListing[] items;

		public MyBooksAdapter(Context context, BookListing[] items) {
			super(context, -1, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookListing currentItem = items[position];
			// Each call inflates a new row instead of reusing convertView.
			View view = LayoutInflater.from(getContext()).inflate(
				R.layout.book_listing_cell, parent, false);
			TextView titleView = view
				.findViewById(R.id.title);
			TextView authorsView = view
				.findViewById(R.id.authors);
			TextView typeView = view
				.findViewById(R.id.type);
			titleView.setText(currentItem.title);
			authorsView.setText(currentItem.authors);
			typeView.setText(currentItem.type);

			ImageView imageView = view.findViewById(R.id.cover);
			String imagelink = UrlHelper.getCoverUrl(currentItem, getActivity());
			// Scales the cover to the image view's minimum height, keeping its aspect ratio: a 400
			// wide by 600 high source gives ratio 1.5, and with a minimum height of 150 the width
			// becomes 150 / 1.5 = 100.
			Transformation transformation = new Transformation() {

				@Override
				public Bitmap transform(Bitmap source) {
					int targetHeight = imageView.getMinimumHeight();
					double aspectRatio = source.getHeight() / (double) source.getWidth();
					int targetWidth = (int) (targetHeight / aspectRatio);
					Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
					// Picasso expects the source to be recycled when a transformation returns a
					// different bitmap.
					if (result != source) {
						// Same bitmap is returned if sizes are the same
						source.recycle();
					}
					return result;
				}

				@Override
				public String key() {
					// Picasso adds this key to its cache key to tell transformed images apart.
					return "transformation desiredWidth";
				}
			};
			Picasso picasso = BookImageHttpDownloader.getImageLoader(getActivity());
			picasso.load(imagelink)
				.transform(transformation)
				.into(imageView, new Callback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onError() {

					}
				});

			// A selected row gets the accent background color.
			if (view.isSelected()) {
				view.setBackgroundColor(getResources().getColor(R.color.accent));
			}
			return view;
		}

	}
}
