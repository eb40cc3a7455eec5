package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.exception.NoUniqueIdException;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Extends the basic ArrayList, tracking which rows were added, deleted or
 * changed.
 */
@SuppressWarnings("unchecked")
public class RDBRowList<T extends RDBRow> extends ArrayList<T> {

	/**
	 * Used to check the class of added rows. If unrestricted, null.
	 */
	private String mRestrictedClassName = null;

	/**
	 * Tracks whether this collection as a whole or any of its elements are
	 * dirty.
	 */
	private boolean mIsDirty = false;

	/**
	 * Tracks rows that were added since the dirty state was last reset.
	 */
	private List<T> mAddedRows;

	/**
	 * Tracks rows that were deleted so when DB updates are done on this object
	 * we can delete them from the DB.
	 */
	private List<T> mDeletedRows;

	/** @see #toXMLTag */
	private static final String RDB_ROW_LIST_TAG = "RDBRowList";

	private static final String CLASS_TAG = "class";

	/**
	 * Creates a new list with no restriction on what classes will be added.
	 * <p>
	 * Not a lot of error checking here -- it would be better to write a proper
	 * subclass with a proper generic type or to forget about this Collection
	 * stuff altogether but this is used all over the place.
	 */
	public RDBRowList() {
		super();
	}

	public RDBRowList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * The list will only accept objects of a particular type.
	 * <p>
	 * Not a lot of error checking here -- it would be better to write a proper
	 * subclass with a proper generic type or to forget about this Collection
	 * stuff altogether but this is used all over the place.
	 */
	public RDBRowList(String className) {
		this();
		mRestrictedClassName = className;
	}

	/**
	 * Restricts the list to the class of the first element.
	 */
	public RDBRowList(List<T> theList) {
		this(theList, true);
	}

	/**
	 * a list that can handle collections of arbitrary classes has limitations,
	 * so should be avoided!
	 * 
	 * @param theList
	 *            The rows to add.
	 * @param autoClass
	 *            If true (the default), uses the class of the first element in
	 *            the list to prevent adding any elements of another class. If
	 *            false, no such restriction exists.
	 */
	public RDBRowList(List<T> theList, boolean autoClass) {
		this();
		if (theList != null) {
			for (RDBRow item : theList) {
				// Only the first element sets the restriction, and only when autoClass is true. A
				// null or empty list leaves the list unrestricted.
				if (autoClass && mRestrictedClassName == null) {
					mRestrictedClassName = item.getClass().getName();
				}
				// Goes through add, so every element counts as added and the new list starts
				// dirty.
				add((T) item);
			}
		}
	}

	public RDBRowList(XMLTag tag) {
		this();
		// The class attribute, if present, restricts what the list accepts.
		if (!isXMLTag(tag)) {
			throw new ProgrammingException("RDBRowList expects " + "a tag name of " + StringUtil.singleQuote(RDB_ROW_LIST_TAG) + ", not " + StringUtil.singleQuote(tag.getTagName()));
		}
		// Set before any rows are added, so each row from the XML is checked against it.
		mRestrictedClassName = tag.getAttribute(CLASS_TAG);
		for (Iterator<XMLTag> it = tag.getSubTags().iterator(); it.hasNext();) {
			XMLTag row = it.next();
			add((T) RDBRow.createRDBRowFromXMLTag(row));
		}
	}

	/**
	 * Set the dirty state of all elements in the list.
	 * 
	 * @param toSet
	 *            Pass true to set the dirty state on all elements or false to
	 *            reset it on all elements.
	 */
	public void setIsDirty(boolean toSet) {
		// Added and deleted tracking is dropped only when resetting to clean. Setting dirty keeps
		// it.
		for (RDBRow row : this) {
			row.setIsDirty(toSet);
		}
		mIsDirty = toSet;
		if (!mIsDirty) {
			mAddedRows = null;
			mDeletedRows = null;
		}
	}

	/**
	 * Returns true if any of the elements in this list are dirty.
	 */
	public boolean isDirty() {
		// Don't need to check if it's already dirty.
		if (!mIsDirty) {
			// Once any row is dirty, the list stays dirty until setIsDirty(false) or
			// setChanged(false). A row becoming clean later does not clear it.
			for (RDBRow row : this) {
				if (row.isDirty()) {
					mIsDirty = true;
					break;
				}
			}
		}
		return mIsDirty;
	}

	public static boolean isXMLTag(XMLTag tag) {
		return tag.getTagName().equals(RDB_ROW_LIST_TAG);
	}

	public static boolean isMyTag(String tagName) {
		return RDB_ROW_LIST_TAG.equals(tagName);
	}

	/**
	 * The full class name that all rows in this list must have, or null if
	 * unrestricted.
	 */
	public String getRestrictedClassName() {
		return mRestrictedClassName;
	}

	@Override
	public RDBRowList clone() {

		// super.clone is shallow, so the copy is given copies of the tracking lists; this list's
		// tracking is left as it was. The copy is then cleared through this class's clear and refilled
		// with cloned rows via add, so it holds its own row objects and is marked dirty.
		RDBRowList newList = (RDBRowList) super.clone();
		newList.mAddedRows = (mAddedRows == null) ? null : new ArrayList<T>(mAddedRows);
		newList.mDeletedRows = (mDeletedRows == null) ? null : new ArrayList<T>(mDeletedRows);
		newList.clear();

		for (RDBRow row : this) {
			newList.add(row.clone());
		}

		return newList;
	}

	public void save(Connection conn) throws SQLException, NoUniqueIdException {
		// Commit, rollback and reset happen only when this call controls the transaction. A
		// caller's outer transaction is left for the caller to finish.
		TransactionState tState = new TransactionState(conn);

		try {

			for (RDBRow row : this) {
				row.save(conn);
			}

			tState.commitIfInControl();
			// Rows are marked unchanged only when this call committed. Inside an outer transaction
			// they stay changed.
			if (tState.inControl()) {
				setChanged(false);
			}

		} catch (NoUniqueIdException e) {

			tState.rollbackIfInControl();

			throw e;
		} catch (SQLException e) {

			tState.rollbackIfInControl();

			throw e;

		} finally {
			// Runs in finally, so connection state is restored after a rollback or an unchecked
			// exception too.
			tState.resetIfInControl();
		}

	}

	public void delete(Connection conn) throws SQLException, NoUniqueIdException {
		TransactionState tState = new TransactionState(conn);

		try {

			for (RDBRow row : this) {
				row.delete(conn);
			}

			tState.commitIfInControl();

			if (tState.inControl()) {
				setChanged(false);
			}

		} catch (NoUniqueIdException e) {

			tState.rollbackIfInControl();

			throw e;
		} catch (SQLException e) {

			tState.rollbackIfInControl();
			throw e;
		} finally {
			tState.resetIfInControl();
		}

	}

	/**
	 * Unlike setIsDirty(false), this keeps the added and deleted row tracking.
	 */
	public void setChanged(boolean toSet) {
		for (RDBRow row : this) {
			row.setChanged(toSet);
		}
		mIsDirty = toSet;
	}

	@Override
	public boolean add(T toAdd) {

		// The class check runs before insertion, so a rejected row leaves the list unchanged. A
		// null row fails here.
		checkClassName(toAdd.getClass());

		boolean retVal = super.add(toAdd);

		if (retVal) {
			mIsDirty = true;
			if (null == mAddedRows) {
				mAddedRows = new ArrayList<T>();
			}
			mAddedRows.add(toAdd);
		}
		return retVal;
	}

	/**
	 * Access for determining which rows have been added
	 */
	public List<T> getAddedRows() {
		// Returns the tracking list itself, or null if nothing was added since the last reset.
		return mAddedRows;
	}

	@Override
	public boolean remove(Object toRemove) {

		// An object of the wrong class throws instead of returning false.
		checkClassName(toRemove.getClass());

		boolean retVal = super.remove(toRemove);
		//
		// If we're removing.. then let's track it..
		//
		if (retVal) {
			mIsDirty = true;
			// A row that was added and then removed since the last reset cancels out and is never
			// reported as deleted.
			if (mAddedRows != null && mAddedRows.contains(toRemove))
				mAddedRows.remove(toRemove);
			else {
				if (null == mDeletedRows) {
					mDeletedRows = new ArrayList<T>();
				}
				mDeletedRows.add((T) toRemove);
			}
		}
		return retVal;
	}

	@Override
	public T remove(int index) {
		T retVal = super.remove(index);

		// A null element that was removed is not tracked.
		if (retVal != null) {
			mIsDirty = true;

			if (mAddedRows != null && mAddedRows.contains(retVal)) {
				mAddedRows.remove(retVal);
			} else {
				if (null == mDeletedRows) {
					mDeletedRows = new ArrayList<T>();
				}
				mDeletedRows.add(retVal);
			}
		}
		return retVal;
	}

	@Override
	public boolean removeAll(Collection<?> toRemove) {
		// stepping backward through the loop.
		boolean retVal = false;
		// Walks backward so each removal does not shift indices still to be visited. A null
		// collection removes every element.
		for (int x = size() - 1; x >= 0; x--) {
			// don't call super because both this and remove(int) change
			// dirtyflag.
			if ((toRemove == null || toRemove.contains(get(x))) && remove(x) != null) {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Clears everything out of itself. Each removed row is tracked as deleted,
	 * unless it was only added since the last reset.
	 */
	public void clear() {
		// Passing itself works because the backward walk removes only the element it just found,
		// which is still present.
		this.removeAll(this);
	}

	public List<T> getDeletedRows() {
		return mDeletedRows;
	}

	public List<T> getChangedRows() {
		List<T> changedRows = new ArrayList<T>();
		for (T row : this) {
			// Rows added since the last reset are excluded here; they are reported by
			// getAddedRows.
			if (row.isDirty() && (mAddedRows == null || !mAddedRows.contains(row))) {
				changedRows.add(row);
			}
		}
		return changedRows;
	}

	/**
	 * Converts this object to XML. The resulting XML, unlike a java.util
	 * Collection, actually serializes all the rows in the list.
	 */
	public XMLTag toXMLTag() {
		XMLTag mainTag = new XMLTag(RDB_ROW_LIST_TAG);
		if (mRestrictedClassName != null) {
			mainTag.setAttribute(CLASS_TAG, mRestrictedClassName);
		}
		for (RDBRow row : this) {
			mainTag.addSubTag(row.toXMLTag());
		}
		return mainTag;

	}

	private void checkClassName(Class toCheck) {
		// Enforce type restrictions if they exist.
		String className = toCheck.getName();
		// The class name must match exactly, so subclasses of the restricted class are rejected.
		if (mRestrictedClassName != null && !mRestrictedClassName.equals(className)) {
			throw new ProgrammingException("All rows in this list must have class name " + StringUtil.singleQuote(mRestrictedClassName) + ". Recieved " + StringUtil.singleQuote(className));
		}
	}

}
