/*
 * Shows a popup for one book page where the user adds a bookmark or an annotation, and in
 * annotation mode also browses other users' public annotations for that page. The add panel is
 * wired up in the constructor. The public list sits in a ViewStub that is inflated the first time
 * its tab is opened. Callers must call setPageAndBookId and setManage before the user sends text
 * or opens the public tab, because both paths read bookId, pageNum and the managers. Public notes
 * are paged by the before cursor: the manager's callback appends each page and moves the cursor,
 * and dismissing resets the list and input unless onDismiss(false) was used.
 */
package com.zalvibex.books.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.books.R;
import com.zalvibex.books.activities.PrimerApp;
import com.zalvibex.books.adapter.BookMarkAdapter;
import com.zalvibex.books.adapter.PublicAnnoAdapter;
import com.zalvibex.books.model.BookNote;
import com.zalvibex.books.model.Bookmark;
import com.zalvibex.books.model.OFFLINE_STATUS;
import com.zalvibex.books.model.UserProfile;
import com.zalvibex.books.utils.BookNoteManage;
import com.zalvibex.books.utils.BookmarkManage;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.PrimerApi;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnnotationPopupWindow extends PopupWindow implements
		AdapterView.OnItemClickListener, View.OnClickListener,
PopupWindow.OnDismissListener {

	private EditText edt_ann;
	private View view;
	private RelativeLayout add_anno_layout, public_anno_layout;
	private LinearLayout add_anno_layout_content, pullToRefreshView;
	private PullToRefreshListView listView;
	private PublicAnnoAdapter publicAnnoAdapter;
	private List<BookNote> listAnno;
	/**
	 * Both stay -1 until setPageAndBookId runs; they go into every uploaded record and into the
	 * public-notes query.
	 */
	private int pageNum = -1;
	private int bookId = -1;
	/**
	 * Paging cursors for the public-notes query; an empty before means the next result is treated
	 * as the first page.
	 */
	private String before = "", after = "";
	/**
	 * Read by the dismiss listener; onDismiss(boolean) can set it to false for a single dismissal,
	 * after which it goes back to true.
	 */
	private boolean cleanData = true;
	private TextView text_title;
	private boolean onlyShowAddView;
	private BookmarkManage bookmarkManage;
	private BookNoteManage bookNoteManage;
	private LoadingProgress lp;
	private Context context;
	private String fileTime;

	/**
	 * Formats the entry date of new notes to minute precision, using the device's default time
	 * zone.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	public AnnotationPopupWindow(Context context, LoadingProgress lp) {
		super(context);
		this.context = context;
		setWindowLayoutMode(0, 0);
		// PopupWindow width is in pixels, so the panel is 300 px wide whatever the screen density.
		setWidth(300);
		view = LayoutInflater.from(context).inflate(
				R.layout.pdf_left_view_layout, null);
		initAddAnnotation();
		// A background drawable is set so that, with outside touch and focus enabled, touching
		// outside or pressing back can dismiss the popup.
		setBackgroundDrawable(new BitmapDrawable());
		setContentView(view);
		setOutsideTouchable(true);
		setFocusable(true);
		setAnimationStyle(R.style.BookMarkPopupAnimation);
		
		this.lp = lp;
		this.setOnDismissListener(this);

	}

	private void initAddAnnotation() {
		add_anno_layout = (RelativeLayout) view
				.findViewById(R.id.add_anno_layout);
		add_anno_layout.setOnClickListener(this);
		edt_ann = (EditText) view.findViewById(R.id.edt_ann);
		Button btn_send = (Button) view.findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);
		public_anno_layout = (RelativeLayout) view
				.findViewById(R.id.public_anno_layout);
		public_anno_layout.setOnClickListener(this);
		add_anno_layout_content = (LinearLayout) view
				.findViewById(R.id.add_anno_layout_content);
		text_title = (TextView) view.findViewById(R.id.text_title);
	}

	private void initPublicAnnotation() {
		// A ViewStub can be inflated only once; showPublicAnnotationView reaches this method only
		// while pullToRefreshView is still null.
		ViewStub stub = (ViewStub) view.findViewById(R.id.public_stub);
		stub.inflate();

		pullToRefreshView = (LinearLayout) view.findViewById(R.id.stub_view);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.bookmark_listView);
		listView.setOnItemClickListener(this);
		registerRefreshListener();
		publicAnnoAdapter = new PublicAnnoAdapter(context);
		// Later code changes listAnno in place and then calls notifyDataSetChanged, instead of
		// passing a new list to the adapter.
		listAnno = new ArrayList<BookNote>();
		publicAnnoAdapter.setAnnoList(listAnno);
		listView.setAdapter(publicAnnoAdapter);
	}

	/**
	 * Pulling down clears the cursors and the list and then loads the first page; pulling up loads
	 * the next page with the current before cursor.
	 */
	private void registerRefreshListener() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				resetQueryData();
				getPublicAnno();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getPublicAnno();
			}
		});
	}

	public void setAdapter(BookMarkAdapter adapter) {

		listView.setAdapter(adapter);
	}

	/**
	 * listAnno is null until the public tab has been opened once, so only the cursors are reset
	 * before then.
	 */
	private void resetQueryData() {
		after = "";
		before = "";
		if(listAnno != null){
			listAnno.clear();
			publicAnnoAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		

	}

	@Override
	public void onClick(View v) {

		// Handles the three views that initAddAnnotation registers: the two tab headers and the
		// send button.
		switch (v.getId()) {
		case R.id.add_anno_layout:
			showAddAnnotationView();
			break;
		case R.id.public_anno_layout:
			showPublicAnnotationView();
			break;
		case R.id.btn_send:
			addBookmarkOrAnnotation();
			break;
		}
	}

	/**
	 * Text that is empty after trimming only shows a toast for the current mode. Otherwise the
	 * progress dialog is shown, and a Bookmark (bookmark mode) or a BookNote with an entry date
	 * (annotation mode) is marked TO_UPLOAD and passed to its manager. For notes,
	 * addBookNoteCallback later closes the dialog.
	 */
	private void addBookmarkOrAnnotation() {
		String value = edt_ann.getText().toString().trim();
		if ("".equals(value)) {
			if (isOnlyShowAddView()) {
				Toast.makeText(context, context.getString(R.string.bookmark_empty),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, context.getString(R.string.annotation_empty),
						Toast.LENGTH_SHORT).show();
			}

		} else {
			lp.show();
			if (isOnlyShowAddView()) {
				Bookmark bookmark = new Bookmark();
				bookmark.setBook_id(String.valueOf(bookId));
				bookmark.setPage(pageNum);
				bookmark.setContent(value);
				bookmark.setFile_time(fileTime);
				bookmark.setStatus(OFFLINE_STATUS.TO_UPLOAD);
				bookmarkManage.uploadNewBookmark(bookmark);
			}else{
				BookNote note = new BookNote();
				note.setBook_id(String.valueOf(bookId));
				note.setPage(pageNum);
				note.setContent(value);
				note.setFile_time(fileTime);
				note.setStatus(OFFLINE_STATUS.TO_UPLOAD);
				note.setEnterdate(getDate());
				bookNoteManage.uploadNewBookNote(note);
			}
		}
	}

	private void showAddAnnotationView() {
		public_anno_layout.setBackgroundColor(context.getResources().getColor(
				R.color.top_menu_background));
		add_anno_layout.setBackgroundResource(R.drawable.book_title_bg);
		if (pullToRefreshView != null) {
			pullToRefreshView.setVisibility(View.GONE);
		}
		add_anno_layout_content.setVisibility(View.VISIBLE);
	}

	private void showPublicAnnotationView() {
		public_anno_layout.setBackgroundResource(R.drawable.book_title_bg);
		add_anno_layout.setBackgroundColor(context.getResources().getColor(
				R.color.top_menu_background));
		if (pullToRefreshView != null) {
			pullToRefreshView.setVisibility(View.VISIBLE);
			// Loads only when the list is empty, so pages already loaded stay in place when the
			// user switches tabs and comes back.
			if(listAnno.size() == 0){
				getPublicAnno();
			}
		} else {
			initPublicAnnotation();
			getPublicAnno();
		}
		add_anno_layout_content.setVisibility(View.GONE);
	}

	/**
	 * For example, bookId 12, pageNum 3 and an empty before give
	 * "/api/book/note?book_id=12&page=3&count=20&before=&after=", which PrimerApi.getApiUrl turns
	 * into the full URL.
	 */
	private String getPublicAnnoUrl() {
		String url = "/api/book/note?book_id=" + bookId + "&page=" + pageNum
				+ "&count=20&before=" + before + "&after=" + after;
		
		return PrimerApi.getApiUrl(url);
	}

	private void getPublicAnno() {
		bookNoteManage.getPublicNotes(getPublicAnnoUrl(), bookId);
	}

	public void setPageAndBookId(int pageNum, int bookId, String fileTime) {
		this.pageNum = pageNum;
		this.bookId = bookId;
		this.fileTime = fileTime;
	}

	/**
	 * Bookmark mode hides the public tab, limits input to 30 characters and forces the add panel;
	 * annotation mode allows 200 characters and shows the public tab again.
	 */
	public void setOnlyShowAddView(boolean onlyShowAddView) {
		this.onlyShowAddView = onlyShowAddView;
		if (onlyShowAddView) {
			text_title.setText(context.getString(R.string.add_bookmark));
			public_anno_layout.setVisibility(View.GONE);
			// setFilters replaces every filter already set, so switching modes swaps the length
			// limit instead of stacking the two limits.
			edt_ann.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
			showAddAnnotationView();
		} else {
			text_title.setText(context.getString(R.string.add_annotation));
			edt_ann.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
			public_anno_layout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Registers a callback only with the note manager, which reports both fetched public notes and
	 * added notes.
	 */
	public void setManage(BookmarkManage bookmarkManage, BookNoteManage bookNoteManage) {
		this.bookmarkManage = bookmarkManage;
		this.bookNoteManage = bookNoteManage;
		BookNoteManage.BookNoteCallback cb = new BookNoteManage.BookNoteCallback() {
			
			@Override
			public void getPublicNotesCallback(List<BookNote> list, boolean isOffline) {
				// Offline results are used only while the list is empty, so cached notes are not
				// appended after pages loaded online. An online result with an empty before cursor
				// is the first page and replaces the list. After any non-empty page, before
				// becomes the last note's seq_id, so the next pull-up asks for notes older than
				// that one.
				if(isOffline && listAnno.size() == 0){
					notifyAdapterChanged(list);
				}else if(!isOffline){
					if(before.equals("")){
						listAnno.clear();
					}
					notifyAdapterChanged(list);
					if(list.size() > 0){
						before = list.get(list.size() - 1).getSeq_id();
					}
				}
				// Called after every result, offline or not, so the pull indicator always stops
				// spinning.
				listView.onRefreshComplete();
			}
			
			@Override
			public void addBookNoteCallback(BookNote note) {
				lp.dismiss();
				// The new note is filled in with the current user's name and picture and placed at
				// the top of the list.
				if(listAnno!=null&&note != null) {
					UserProfile up = ((PrimerApp)context.getApplicationContext()).getCurrentUserProfile();
					if(up !=null) {
						note.setUser(up.getFullname()); // 设置用户名
						note.setUser_image(up.getImage()); // 设置头像
					}
					listAnno.add(0,note);
					publicAnnoAdapter.notifyDataSetChanged();
				}
				// The input is cleared and a success toast is shown even when the note comes back
				// null.
				edt_ann.setText("");	
				BooksUtil.showToast(context, R.string.add_success);
			}
		};
		bookNoteManage.setAddBookNoteCallback(cb);
	}

	private void notifyAdapterChanged(List<BookNote> list) {
		if(list != null){
			listAnno.addAll(list);
			publicAnnoAdapter.notifyDataSetChanged();
		}
	}
	
	public String getDate() {
		return format.format(new Date());
	}

	public boolean isOnlyShowAddView() {
		return onlyShowAddView;
	}

	/**
	 * Dismisses while keeping the list, cursors and text. The listener then sets the flag back to
	 * true, so the next dismissal resets the state again.
	 */
	public void onDismiss(boolean cleanData) {
		this.cleanData = cleanData;
		dismiss();
	}

	@Override
	public void onDismiss() {
		// A normal dismissal empties the list and input and returns the popup to the add tab for
		// its next showing.
		if(cleanData){
			resetQueryData();
			if(edt_ann != null){
				edt_ann.setText("");
			}
			showAddAnnotationView();
		}else{
			cleanData = true;
		}
	}
	
}
