/*
 * Keeps a local SQLite store, through ORMLite, of books, upload counts, read records, browsing
 * times, reading pages, bookmarks and book notes, one table per entity. Each entity has a DAO that
 * is created on first use and cached in a field; its getter returns null when ORMLite cannot build
 * it. The query, save and delete methods catch their errors and log them, returning null, false or
 * 0 instead of throwing. Deleting a book by id removes its bookmarks and notes by book_id first,
 * then the book row. Bookmarks and notes carry an OFFLINE_STATUS column, and the per-book list
 * queries leave out rows marked TO_DELETE.
 */
package com.zalvibex.books.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalvibex.books.model.Book;
import com.zalvibex.books.model.BookBrowsingTimes;
import com.zalvibex.books.model.BookNote;
import com.zalvibex.books.model.BookReadRecord;
import com.zalvibex.books.model.Bookmark;
import com.zalvibex.books.model.DownloadCount;
import com.zalvibex.books.model.OFFLINE_STATUS;
import com.zalvibex.books.model.ReadingPage;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * As an OrmLiteSqliteOpenHelper, it has Android call onCreate when the database file does not yet
 * exist and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper
{

   
    /**
     * File name and schema version passed to the superclass; raising the version runs onUpgrade,
     * which is empty, so existing tables would stay as they are.
     */
    private static final String DATABASE_NAME = "BOOKS";
    private static final int DATABASE_VERSION = 1;
    /**
     * Cached DAOs, each null until its getter first succeeds; a getter that fails leaves its field
     * null, so the next call tries again.
     */
    private Dao<Book, String> bookDao;
    private Dao<DownloadCount, Integer> waitingUploadBookDao;
    private Dao<BookBrowsingTimes, Integer> browsingTimesBookDao;

    private Dao<BookReadRecord, Integer> readRecordLongDao;
    private Dao<ReadingPage, String> readingPageBookDao;
    private Dao<Bookmark, Integer> bookmarkDao;
    private Dao<BookNote, Integer> bookNoteDao;
    
    public DataBaseHelper(Context context)
    {
        // The null argument means the default cursor factory is used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try
        {
            // All seven tables are created inside one try, so if one creation throws, the tables
            // after it are skipped and the error is only logged.
            TableUtils.createTable(connectionSource, Book.class);
            TableUtils.createTable(connectionSource, DownloadCount.class);
            TableUtils.createTable(connectionSource, BookReadRecord.class);
            TableUtils.createTable(connectionSource, BookBrowsingTimes.class);
            TableUtils.createTable(connectionSource, ReadingPage.class);
            TableUtils.createTable(connectionSource, Bookmark.class);
            TableUtils.createTable(connectionSource, BookNote.class);            
        }
        catch (Exception e)
        {
            printLog(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
            int newVersion)
    {

    }
    
    /**
     * Lazily builds the Book DAO, keyed by a String id, and returns null if getDao throws; callers
     * that chain calls on the result then hit a NullPointerException, which their own catch blocks
     * log.
     */
    public Dao<Book, String> getBookDao()
    {
        try
        {
            if (bookDao == null)
            {
                bookDao = getDao(Book.class);
            }
            return bookDao;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    /**
     * Returns null in three cases: the DAO could not be built, no row has that id, or the query
     * failed.
     */
    public Book getBookById(String bookId)
    {
        final Dao<Book, String> bookDao = getBookDao();
        if (bookDao == null)
        {
            return null;
        }
        try
        {
            return bookDao.queryForId(bookId);
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    /**
     * Removes only the book row, matched on the book's id; unlike deleteBookFromDBById, it leaves
     * that book's bookmarks and notes in place.
     */
    public boolean deleteBookFromDB(Book book)
    {
        try
        {
            getBookDao().delete(book);
            return true;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return false;
    }
    
    /**
     * Bookmarks and notes are cleared before the book row. Both helpers catch their own errors, so
     * a failure there does not stop the book deletion, and true can be returned while child rows
     * remain.
     */
    public boolean deleteBookFromDBById(String bookid)
    {
        try
        {
            deleteBookmarkByBookId(bookid);
            deleteBookNoteByBookId(bookid);
            getBookDao().deleteById(bookid);
            return true;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return false;
    }

    /**
     * ORMLite's createOrUpdate inserts the book when no row has its id and updates that row
     * otherwise. True means the call returned without throwing.
     */
    public boolean createOrUpdateBookToDB(Book book)
    {
        try
        {
            getBookDao().createOrUpdate(book);
            return true;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return false;
    }

    /**
     * String.valueOf turns a null exception message into the text "null", so something is always
     * written under the "NewBook" tag.
     */
    private void printLog(Exception e)
    {
        Log.e("NewBook", String.valueOf(e.getMessage()));
    }
    
    /**
     * Column is used as given, so it must be a real column name. For example, column
     * "downloadStatus" with the value "loaded" returns every book whose status is not "loaded".
     * Returns null on any error.
     */
    public List<Book> getBooksListNotInObj(String column, Object ... values)
    {
        try
        {
            Dao<Book, String> bookDao = getBookDao();            
            QueryBuilder<Book, String> queryBuilder = bookDao.queryBuilder();
            queryBuilder.setWhere(queryBuilder.where().notIn(column, values));            
            PreparedQuery<Book>  prepare = queryBuilder.prepare();            
            return bookDao.query(prepare);            
        } 
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }

    public List<Book> getBookStoreList()
    {
        try
        {
            Dao<Book, String> bookDao = getBookDao();
            QueryBuilder<Book, String> builder = bookDao.queryBuilder();
            // Keeps only books whose downloadStatus is "loaded". The true flag in orderBy sorts by
            // downloadTime ascending, so the oldest download comes first. Both settings are read
            // when prepare is called, so their order here does not matter.
            Where<Book, String> where = builder.where();
            where.eq("downloadStatus", "loaded");
            builder.orderBy("downloadTime", true);
            builder.setWhere(where);
            PreparedQuery<Book> prepare = builder.prepare();
            return bookDao.query(prepare);
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    /**
     * Lazy DAO for DownloadCount rows, keyed by Integer, used by the save, query and delete
     * methods for waiting uploads.
     */
    public Dao<DownloadCount, Integer> getWaitingUploadBookDao()
    {
        try
        {
            if (waitingUploadBookDao == null)
            {
                waitingUploadBookDao = getDao(DownloadCount.class);
            }
            return waitingUploadBookDao;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    public Dao<BookBrowsingTimes, Integer> getBrowsingTimesBookDao()
    {
        try
        {
            if (browsingTimesBookDao == null)
            {
                browsingTimesBookDao = getDao(BookBrowsingTimes.class);
            }
            return browsingTimesBookDao;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    
    /**
     * A null argument is ignored. A SQLException is printed with printStackTrace rather than
     * printLog. A NullPointerException means the DAO getter returned null.
     */
    public void saveUploadBookToDB(DownloadCount downloadCount)
    {
        if (downloadCount == null)
            return;
        try
        {
            getWaitingUploadBookDao().createOrUpdate(downloadCount);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            // Tried once more only when the DAO was missing and can now be had.
            if (waitingUploadBookDao == null && getWaitingUploadBookDao() != null)
            {
                // Calling the getter in the condition has already stored the DAO in the field. If
                // the recursive call then throws a NullPointerException again, the field is no
                // longer null, so the condition fails and no further retry happens.
                saveUploadBookToDB(downloadCount);
            }
        }
    }

    /**
     * Returns every waiting-upload row, or null if the DAO is missing or the query fails.
     */
    public List<DownloadCount> queryWaitingUploadBook()
    {
        try
        {
            return getWaitingUploadBookDao().queryForAll();
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    public Dao<BookReadRecord, Integer> getReadRecordLongDao()
    {
        try
        {
            if (readRecordLongDao == null)
            {
                readRecordLongDao = getDao(BookReadRecord.class);
            }
            return readRecordLongDao;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    /**
     * Each record is saved with its own try, so a failing record is logged and the rest are still
     * written; the writes are not grouped in a transaction. A null or empty list returns at once.
     */
    public void saveReadingRecord(List<BookReadRecord> records)
    {
        if (records == null )
        {
            return;
        }
        int count = records.size();
        if (count < 1)
        {
            return;
        }
        for (int i = 0; i < count; i++)
        {
            try
            {
                getReadRecordLongDao().createOrUpdate(records.get(i));
            }
            catch (Exception e)
            {
                printLog(e);
            }
        }
    }
    
    /**
     * Same per-record loop as saveReadingRecord, for browsing-time rows. A null or empty list
     * writes nothing.
     */
    public void saveBrowsingTimes(List<BookBrowsingTimes> records)
    {
        if (records == null )
        {
            return;
        }
        int count = records.size();
        if (count < 1)
        {
            return;
        }
        for (int i = 0; i < count; i++)
        {
            try
            {
                getBrowsingTimesBookDao().createOrUpdate(records.get(i));
            }
            catch (Exception e)
            {
                printLog(e);
            }
        }
    }
    
    /**
     * ReadingPage rows are keyed by a String, which deleteReadingPageNumFromDb and
     * getCachePageFromDb fill with a book id.
     */
    public Dao<ReadingPage, String> getReadingPageDao()
    {
        try
        {
            if (readingPageBookDao == null)
            {
                readingPageBookDao = getDao(ReadingPage.class);
            }
            return readingPageBookDao;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    /**
     * Returns all stored read records, or null on error, including when the DAO is missing.
     */
    public List<BookReadRecord> getBookReadingRecordFromDB()
    {
        try
        {
            return getReadRecordLongDao().queryForAll();
        }
        catch (Exception e) 
        {
            printLog(e);
        }
        return null;
    }
    
    public List<BookBrowsingTimes> getBookBrowsingTimesFromDB()
    {
        try
        {
            return getBrowsingTimesBookDao().queryForAll();
        }
        catch (Exception e) 
        {
            printLog(e);
        }
        return null;
    }
    
    /**
     * Deletes the reading-page row keyed by the book's id. A null book causes a
     * NullPointerException, which is caught and logged.
     */
    public void deleteReadingPageNumFromDb(Book book)
    {
        try
        {
            getReadingPageDao().deleteById(book.getId());
        }
        catch (Exception e)
        {
            printLog(e);
        }
    }
    
    /**
     * The int is autoboxed to the Integer key of DownloadCount rows.
     */
    public void deleteWaitingUploadFromDb(int id)
    {
        try
        {
            getWaitingUploadBookDao().deleteById(id);
        }
        catch (Exception e)
        {
            printLog(e);
        }
    }
    
    /**
     * The passed rows are deleted by their ids. Errors, including a null list, are only logged.
     */
    public void deleteBrowsingTimesBookFromDb(List<BookBrowsingTimes> records)
    {
        try
        {
            getBrowsingTimesBookDao().delete(records);
        }
        catch (Exception e)
        {
            printLog(e);
        }
    }
    
    public void deleteReadRecordLongFromDb(List<BookReadRecord> records)
    {
        try
        {
            getReadRecordLongDao().delete(records);
        }
        catch (Exception e)
        {
            printLog(e);
        }
    }

    /**
     * Inserts or replaces the page row under the ReadingPage's id, so each id keeps one saved
     * page.
     */
    public void saveCurrentPageNum(ReadingPage rp)
    {
        try
        {
            getReadingPageDao().createOrUpdate(rp);
        }
        catch (Exception e)
        {
            printLog(e);
        }
    }
    
    /**
     * Returns 0 both when a stored page is 0 and when no row exists or the lookup fails. A null id
     * becomes the text "null" through String.valueOf and is looked up under that key. Errors go to
     * printStackTrace.
     */
    public int getCachePageFromDb(String id)
    {
        try
        {
            ReadingPage rp = getReadingPageDao().queryForId(String.valueOf(id));
            if (rp != null)
            {
                return rp.getPageNum();
            }            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Lazy DAO for Bookmark rows, keyed by Integer; returns null if it cannot be built.
     */
    public Dao<Bookmark, Integer> getBookmarkDao()
    {
        try
        {
            if (bookmarkDao == null)
            {
                bookmarkDao = getDao(Bookmark.class);
            }
            return bookmarkDao;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }

    /**
     * Lazy DAO for BookNote rows, keyed by Integer; returns null if it cannot be built.
     */
    public Dao<BookNote, Integer> getBookNoteDao()
    {
        try
        {
            if (bookNoteDao == null)
            {
                bookNoteDao = getDao(BookNote.class);
            }
            return bookNoteDao;
        }
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    
    /**
     * Matches bookmark_status exactly. For example, passing TO_DELETE returns the rows that
     * deleteBookmark could not remove and marked instead.
     */
    public List<Bookmark> getBookmarkListByStatus(OFFLINE_STATUS status)
    {
        try
        {
            Dao<Bookmark, Integer> bookmarkDao = getBookmarkDao();            
            QueryBuilder<Bookmark, Integer> queryBuilder = bookmarkDao.queryBuilder();
            Where<Bookmark, Integer> where = queryBuilder.where();  
            where.eq("bookmark_status", status);
            queryBuilder.setWhere(where);
            PreparedQuery<Bookmark>  prepare = queryBuilder.prepare();            
            return bookmarkDao.query(prepare);            
        } 
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    /**
     * Same status filter as for bookmarks, applied to the book_note_status column.
     */
    public List<BookNote> getBookNoteListByStatus(OFFLINE_STATUS status)
    {
        try
        {
            Dao<BookNote, Integer> bookNoteDao = getBookNoteDao();            
            QueryBuilder<BookNote, Integer> queryBuilder = bookNoteDao.queryBuilder();
            Where<BookNote, Integer> where = queryBuilder.where();  
            where.eq("book_note_status", status);
            queryBuilder.setWhere(where);
            PreparedQuery<BookNote>  prepare = queryBuilder.prepare();  
            return bookNoteDao.query(prepare);            
        } 
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    public List<Bookmark> getAllBookmarksByBookId(int id)
    {
        try
        {
            Dao<Bookmark, Integer> bookmarkDao = getBookmarkDao();            
            QueryBuilder<Bookmark, Integer> qb = bookmarkDao.queryBuilder();
            Where<Bookmark, Integer> where = qb.where();
            where.eq("book_id", id);
            where.and();
            where.ne("bookmark_status", OFFLINE_STATUS.TO_DELETE);
            // The where clause is book_id = id AND bookmark_status != TO_DELETE, so rows marked
            // for deletion stay hidden from the per-book list.
            qb.setWhere(where);
            PreparedQuery<Bookmark> prepare = qb.prepare();            
            return bookmarkDao.query(prepare);            
        } 
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    public List<BookNote> getAllBookNotesByBookId(int id)
    {
        try
        {
            Dao<BookNote, Integer> bookNoteDao = getBookNoteDao();            
            QueryBuilder<BookNote, Integer> qb = bookNoteDao.queryBuilder();
            Where<BookNote, Integer> where = qb.where();
            where.eq("book_id", id);
            where.and();
            where.ne("book_note_status", OFFLINE_STATUS.TO_DELETE);
            // Same rule as for bookmarks: this book's notes, minus those whose book_note_status is
            // TO_DELETE.
            qb.setWhere(where);
            PreparedQuery<BookNote> prepare = qb.prepare();
            return bookNoteDao.query(prepare);            
        } 
        catch (Exception e)
        {
            printLog(e);
        }
        return null;
    }
    
    /**
     * A null bookmark is skipped. Failures are only logged, and the caller gets no result back.
     */
    public void saveBookmark(Bookmark bookmark)
    {
        if (bookmark != null)
        {
            try
            {
                getBookmarkDao().createOrUpdate(bookmark);
            }
            catch (Exception e)
            {
                printLog(e); 
            }
        }
    }
    
    /**
     * Returns true only when createOrUpdate finished; returns false for a null note or a failed
     * write.
     */
    public boolean saveBookNote(BookNote bookNote)
    {
        if (bookNote != null)
        {
            try
            {
                getBookNoteDao().createOrUpdate(bookNote);
                return true;
            }
            catch (Exception e)
            {
                printLog(e);
            }
        }
        return false;
    }
    
    /**
     * A null list is skipped; otherwise the bookmarks are deleted by their ids.
     */
    public void deleteBookmarks(List<Bookmark> oldData)
    {
        if (oldData != null)
        {
            try
            {
                getBookmarkDao().delete(oldData);
            }
            catch (Exception e)
            {
                printLog(e);
            }
        }        
    }
    
    /**
     * A null list is skipped; otherwise the notes are deleted by their ids.
     */
    public void deleteBookNotes(List<BookNote> oldData)
    {
        if (oldData != null)
        {
            try
            {
                getBookNoteDao().delete(oldData);
            }
            catch (Exception e)
            {
                printLog(e);
            }
        }        
    }
    
    
    public void deleteBookmark(Bookmark oldData)
    {
        if (oldData != null)
        {
            try
            {
                getBookmarkDao().delete(oldData);
            }
            catch (Exception e)
            {
                // deletion failed: keep the row but mark it for later deletion
                try
                {
                    // Marking the row TO_DELETE and writing it back hides it from
                    // getAllBookmarksByBookId, while getBookmarkListByStatus(TO_DELETE) still
                    // finds it. The inner error is logged first, then the original one.
                    oldData.setStatus(OFFLINE_STATUS.TO_DELETE);
                    getBookmarkDao().createOrUpdate(oldData);
                }
                catch (SQLException e1)
                {
                    printLog(e1);                
                }
                printLog(e);
            }
        }        
    }
    
    public void deleteBookmarkByBookId(String bookId)
    {
        try
        {
            Dao<Bookmark, Integer> bookmarkDao = getBookmarkDao();  
            DeleteBuilder<Bookmark, Integer> deleteBuilder = bookmarkDao.deleteBuilder();
            Where<Bookmark, Integer> where = deleteBuilder.where();
            where.eq("book_id", bookId);
            // A single DELETE statement removes every bookmark whose book_id matches, whatever its
            // status. Errors are logged and not rethrown, which deleteBookFromDBById relies on.
            deleteBuilder.setWhere(where);
            bookmarkDao.delete(deleteBuilder.prepare());
        }
        catch (Exception e)
        {
            printLog(e);
        }
    }
    
    public void deleteBookNoteByBookId(String bookId)
    {
        try
        {
            Dao<BookNote, Integer> bookNoteDao = getBookNoteDao();  
            DeleteBuilder<BookNote, Integer> deleteBuilder = bookNoteDao.deleteBuilder();
            Where<BookNote, Integer> where = deleteBuilder.where();
            where.eq("book_id", bookId);
            // A single DELETE statement removes every note with this book_id, whatever its status.
            // Errors are only logged.
            deleteBuilder.setWhere(where);
            bookNoteDao.delete(deleteBuilder.prepare());
        }
        catch (Exception e)
        {
            printLog(e);
        }
    } 

 }
