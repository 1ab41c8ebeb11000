/*
 * Lists the shop catalogue and lets the user search and filter it. On a fresh start checkBooks
 * runs two getters, one for books and one for filter definitions, and their callbacks fill the
 * list, swap the spinner for a Reload button on failure, and enable the Filter menu item. The
 * loaded array, the first visible position and the raw filter JSON go into saved state, so a
 * recreated fragment rebuilds from them without fetching the books again. An inner ArrayAdapter
 * narrows the books it shows, first by plain text search and, once the filter dialog has been
 * confirmed, by the checkbox, picker and range filters. Tapping a row hands the shown listing to
 * the host activity through the nested listener interface.
 */
package co.dranono.baumanpress;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import co.dranono.baumanpress.helpers.UrlHelper;
import co.dranono.baumanpress.httpWorkers.BookFiltersGetter;
import co.dranono.baumanpress.httpWorkers.BookImageHttpDownloader;
import co.dranono.baumanpress.httpWorkers.BookListGetter;
import co.dranono.baumanpress.listeners.BookListLoadListener;
import co.dranono.baumanpress.listeners.FiltersListLoadListener;
import co.dranono.baumanpress.models.BookFilter;
import co.dranono.baumanpress.models.BookListing;
import co.dranono.baumanpress.util.FiltersViewBuilder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnBookShopFragmentInteractionListener}
 * interface.
 */
public class BookShopListFragment extends Fragment implements AbsListView.OnItemClickListener, BookListLoadListener, FiltersListLoadListener {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private Picasso picasso;

	/**
	 * Both lists are built from the same JSON in filtersLoaded and stay null until then. Checked
	 * checkbox filters pick which fields the search text is matched against, and each other filter
	 * narrows the result further.
	 */
	private ArrayList<BookFilter> checkfilters;
	private ArrayList<BookFilter> otherfilters;
	/**
	 * Records whether filters have arrived, because the options menu may be created before or
	 * after filtersLoaded runs; whichever runs second enables the Filter item.
	 */
	private boolean filtersLoaded;
	/**
	 * Set by filterOk and never cleared; from then on, typing in the search box goes through
	 * advancedFilter instead of the plain search.
	 */
	private boolean filtersAccessed;

	private String mParam1;
	private String mParam2;

	private MenuItem filters;

	private OnBookShopFragmentInteractionListener mListener;

	/**
	 * The fragment's ListView/GridView.
	 */
	private AbsListView mListView;

	/**
	 * Lets onCreateView hide the spinner when loading finished before the view was recreated;
	 * checkBooks resets it.
	 */
	private boolean finishedChecking;
	/**
	 * The full, unfiltered result; each filter pass starts again from this array, and the
	 * adapter's items only ever hold a narrowed copy.
	 */
	private BookListing[] bookList;
	/**
	 * The filter JSON kept as text so it can be saved in the Bundle and parsed again in
	 * onViewCreated.
	 */
	private String filtersRaw;

	/**
	 * The Adapter which will be used to populate the ListView/GridView with
	 * Views.
	 */
	private BookShopAdapter mAdapter;

	/**
	 * Arguments are set to an empty Bundle; nothing reads them.
	 */
	public static BookShopListFragment newInstance() {
		BookShopListFragment fragment = new BookShopListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public BookShopListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		picasso = BookImageHttpDownloader.getImageLoader(getActivity());
	}

	@Override
	public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		if (bookList != null) {
			outState.putSerializable("books", bookList);
		}
		// Only the first visible position is saved; onViewCreated restores it only when it is
		// nonzero and the list view exists.
		if (mListView != null) {
			int index = mListView.getFirstVisiblePosition();
			outState.putInt("index", index);
		}
		if (filtersRaw != null) {
			outState.putSerializable("filters", filtersRaw);
		}
	}

	/**
	 * Both getters report back to this fragment through its listener interfaces, so the book list
	 * and the filters can arrive in either order.
	 */
	private void checkBooks(){
		finishedChecking = false;
		BookListGetter getter = new BookListGetter(getActivity(), this);
		BookFiltersGetter filtersGetter = new BookFiltersGetter(getActivity(), this);
		getter.execute();
		filtersGetter.execute();
	}

	private Button reloadButton;
	public CircularProgressView progressView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book, container, false);
		progressView = view.findViewById(R.id.progress_view);
		reloadButton = view.findViewById(R.id.reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload is shown only after bookLoadFailed; it refetches both books and filters
				// and brings the spinner back.
				checkBooks();
				reloadButton.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
			}
		});

		if (finishedChecking) {
			progressView.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With saved books the list is rebuilt from them through booksLoaded without a network
		// call. Without them, or on a first start, checkBooks fetches everything.
		if (savedInstanceState != null) {
			BookListing[] tbookList = (BookListing[]) savedInstanceState.getSerializable("books");
			if (tbookList != null) {
				booksLoaded(tbookList);
			} else {
				checkBooks();
			}
			// mListView is set by booksLoaded, so it is non-null here only when saved books were
			// found; position 0 is skipped because the list already starts there.
			if (mListView != null) {
				int index = savedInstanceState.getInt("index");
				if (index != 0) {
					mListView.setSelection(index);
				}
			}
			// Saved filter text goes through the same filtersLoaded path as a download, so the
			// Filter item is enabled in the same way. If parsing fails, filters stay unloaded.
			filtersRaw = savedInstanceState.getString("filters");
			if (filtersRaw != null) {
				try {
					JSONArray jsonArray = new JSONArray(filtersRaw);
					filtersLoaded(jsonArray);
				} catch (JSONException e) {
				}
			}
		} else {
			checkBooks();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting here makes the host activity's duty to implement the listener fail at attach
			// time rather than on the first tap.
			mListener = (OnBookShopFragmentInteractionListener) activity;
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// mListener is null after onDetach, so taps that arrive while detached are ignored.
		if (null != mListener) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			BookListing bookListing = mAdapter.items[position];
			mListener.bookListItemSelected(bookListing);
		}
	}

	@Override
	public void booksLoaded(BookListing[] books) {
		// A load that finishes after the fragment has left its activity is dropped here.
		if (getActivity() != null) {
			finishedChecking = true;
			progressView.setVisibility(View.GONE);
			bookList = books;
			// Each load creates a new adapter over the fresh array, which shows the unfiltered
			// list.
			mAdapter = new BookShopAdapter(getActivity(), bookList);
			if (getView() != null) {
				// When the view does not exist yet, the list is not bound here and mListView keeps
				// its previous value.
				mListView = getView().findViewById(android.R.id.list);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(this);
			}
		}
	}

	@Override
	public void bookLoadFailed (String error){
		finishedChecking = true;
		progressView.setVisibility(View.GONE);
		// Swaps the spinner for the Reload button, whose handler runs checkBooks again.
		reloadButton.setVisibility(View.VISIBLE);
	}

	private SearchView searchView;

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_shop, menu);
		SearchManager searchManager =
				(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView =
				(SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getActivity().getComponentName()));
		// Both submitting and each keystroke refilter the list; returning false leaves
		// SearchView's default handling in place.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				if (mAdapter != null) {
					mAdapter.filter(query);
				}
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (mAdapter != null) {
					mAdapter.filter(newText);
				}
				return false;
			}
		});
		// The item is taken by position, so this relies on the filter entry being the second item
		// in menu_shop.
		filters = menu.getItem(1);
		// Disabled until filters arrive; filtersLoaded enables it later through the saved
		// MenuItem.
		if (!filtersLoaded) {
			filters.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The search item is consumed here because its action view handles the input.
			case R.id.search:
				break;
			case R.id.filter:
				showFilter();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void showFilter() {
		FiltersViewBuilder builder = new FiltersViewBuilder(getActivity());
		// The builder builds views from the current filter objects; filterOk later reads the
		// user's choices back with readFromViews, and Cancel reads nothing.
		View filterView = builder.buildView(checkfilters, otherfilters);
		boolean wrapInScrollView = true;
		new MaterialDialog.Builder(getActivity())
				.title("Фильтры")
				.customView(filterView, wrapInScrollView)
				.positiveText("Подтвердить")
				.negativeText("Отменить")
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						filterOk();
					}
				}).show();
	}

	public void filterOk() {
		// Does nothing until books are loaded; otherwise it marks filters as accessed, so later
		// typing keeps applying them.
		if (mAdapter != null) {
			filtersAccessed = true;
			for (int i = 0; i < checkfilters.size(); i++) {
				checkfilters.get(i).readFromViews();
			}
			for (int i = 0; i < otherfilters.size(); i++) {
				otherfilters.get(i).readFromViews();
			}
			if (searchView.getQuery().toString() != null) {
				// The current search text is applied again, so the dialog's filters combine with
				// what is already in the search box.
				mAdapter.advancedFilter(searchView.getQuery().toString());
			} else {
				mAdapter.advancedFilter("");
			}
		}
	}

	@Override
	public void filtersLoaded(JSONArray filterArray) {
		// Keeps the JSON text so onSaveInstanceState can store it.
		filtersRaw = filterArray.toString();
		checkfilters = BookFilter.getCheckBoxFilters(filterArray);
		otherfilters = BookFilter.getOtherFilters(filterArray);
		filtersLoaded = true;

		// The menu may not exist yet; in that case onCreateOptionsMenu checks filtersLoaded
		// instead.
		if (filters != null) {
			filters.setEnabled(true);
		}
	}

	@Override
	public void filtersLoadFailed(String error) {

	}

	/**
	 * super gets the initial array, but getCount and getView read items, which filtering replaces;
	 * onItemClick reads items directly for the same reason. The -1 layout resource is never
	 * inflated because getView is overridden.
	 */
	private class BookShopAdapter extends ArrayAdapter<BookListing> implements Filterable {

		private BookListing[] items;

		public BookShopAdapter(Context context, BookListing[] items) {
			super(context, -1, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BookListing currentItem = items[position];
			// A new cell is inflated on every call; convertView is not reused.
			final View view = LayoutInflater.from(getContext()).inflate(
					R.layout.book_listing_cell, parent, false);
			TextView titleView = view.findViewById(R.id.title);
			TextView authorsView = view.findViewById(R.id.authors);
			TextView typeView = view.findViewById(R.id.type);
			TextView priceView = view.findViewById(R.id.price);
			titleView.setText(currentItem.title);
			// Kiosk rows show the issue number and month in place of the authors and type.
			boolean kiosk = getString(R.string.kiosk).equals("true");
			if (kiosk) {
				authorsView.setText(String.format("Издание: %d", currentItem.issue_number));
				typeView.setText(String.format("Месяц: %d", currentItem.month));
			} else {
				authorsView.setText(currentItem.authors);
				typeView.setText(currentItem.type);
			}

			Boolean paid;
			if ((getString(R.string.paid).equals("true"))) {
				paid = true;
			} else {
				paid = false;
			}
			// The price view is only filled for a positive price in a paid build; otherwise it
			// keeps whatever the cell layout holds.
			if (currentItem.price > 0 && paid) {
				priceView.setText(BooksActivity.getPriceString(currentItem.price));
			}
			final ImageView imageView = view.findViewById(R.id.cover);
			String imagelink = UrlHelper.getCoverUrl(currentItem, getActivity());
			Transformation transformation = new Transformation() {
				@Override
				public Bitmap transform(Bitmap source) {
					// Same scaling as the card screen; for example, a 400x600 cover with a minimum
					// height of 120 becomes 80x120.
					int targetHeight = imageView.getMinimumHeight();
					double aspectRatio = source.getHeight() / (double) source.getWidth();
					int targetWidth = (int) (targetHeight / aspectRatio);
					Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
					if (result != source) {
						// Same bitmap is returned if sizes are the same
						source.recycle();
					}
					return result;
				}

				@Override
				public String key() {
					return "transformation desiredWidth";
				}
			};
			picasso.load(imagelink).transform(transformation).into(imageView, new Callback() {
				@Override
				public void onSuccess() {

				}

				@Override
				public void onError() {
				}
			});
			return view;
		}

		/**
		 * Matches a lower-cased substring against the title, authors or annotation, so "war" keeps
		 * a book whose annotation contains "War". An empty query restores the full list.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			if (!filtersAccessed) {
				if (charText.length() == 0) {
					items = bookList;
				} else {
					ArrayList<BookListing> returnarray = new ArrayList<>();
					for (BookListing book : bookList) {
						if (book.title.toLowerCase(Locale.getDefault())
								.contains(charText) || book.authors.toLowerCase().contains(charText) || book.annotation.toLowerCase().contains(charText)) {
							returnarray.add(book);
						}
					}
					items = returnarray.toArray(new BookListing[returnarray.size()]);
				}
				notifyDataSetChanged();
			} else {
				// Once the filter dialog has been confirmed, plain search is replaced by the
				// combined filter so the typed text does not discard the chosen filters.
				advancedFilter(charText);
			}
		}

		/**
		 * Works in two stages. A non-empty text keeps a book if any checked checkbox filter's
		 * field contains it, so with nothing checked the list becomes empty. Each remaining filter
		 * then narrows the result in turn.
		 */
		public void advancedFilter(String charText) {
			ArrayList<BookListing> returnarray;
			if (charText.length() == 0) {
				items = bookList;
			} else {
				returnarray = new ArrayList<>();
				for (BookListing book : bookList) {
					for (BookFilter filter : checkfilters) {
						if (filter.checked) {
							String stringToCheck = book.getStringVariable(filter.field_name);
							// A book that matches several checked fields is added only once.
							if (stringToCheck.toLowerCase().contains(charText.toLowerCase()) && !returnarray.contains(book)) {
								returnarray.add(book);
							}
						}
					}
				}
				items = returnarray.toArray(new BookListing[returnarray.size()]);
			}
			// Each filter builds a new list from the current items, so filters combine as AND;
			// within one multi picker the chosen values combine as OR.
			for (BookFilter filter : otherfilters) {
				returnarray = new ArrayList<>();
				for (BookListing book : items) {
					if (filter.field_type.equals("picker")) {
						if (filter.multiple) {
							// An empty multi selection, or an empty single value below, keeps
							// every book, so a picker the user has not touched filters nothing
							// out.
							if (filter.current_multi_values.length > 0) {
								for (String value : filter.current_multi_values) {
									String bookValue = book.getStringVariable(filter.field_name);
									if (bookValue.toLowerCase().contains(value.toLowerCase()) && !returnarray.contains(book)) {
										returnarray.add(book);
									}
								}
							} else {
								returnarray.add(book);
							}
						} else {
							String chosenValue = filter.current_value;
							if (chosenValue.equals("")) {
								returnarray.add(book);
							} else {
								String bookValue = book.getStringVariable(filter.field_name);
								if (bookValue.toLowerCase().contains(chosenValue.toLowerCase())) {
									returnarray.add(book);
								}
							}
						}
					}
					// Both bounds of the chosen range are inclusive: from 2000 to 2010 keeps books
					// from 2000 and from 2010. A filter that is neither a picker nor a range adds
					// nothing, so it leaves an empty list.
					if (filter.field_type.equals("range")) {
						// The long field is cast to int before the inclusive comparison with
						// fromValue and toValue.
						int bookValue = (int) book.getLongVariable(filter.field_name);
						if (bookValue >= filter.fromValue && bookValue <= filter.toValue) {
							returnarray.add(book);
						}
					}
				}
				items = returnarray.toArray(new BookListing[returnarray.size()]);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnBookShopFragmentInteractionListener {
		/**
		 * Receives the listing from the adapter's current items, which can be a filtered subset of
		 * the loaded books.
		 */
		public void bookListItemSelected(BookListing book);
	}

}
