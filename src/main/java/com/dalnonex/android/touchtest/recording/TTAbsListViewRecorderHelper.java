/*
 * Turns the start and end of a list or grid scroll into one recorded scroll distance in pixels.
 * scrollBegan saves the first visible position, the top of its child and the visible row heights,
 * and buildRowHeight can add more heights to that cache as rows appear. scrollEnded then adds up
 * the heights of the rows passed, plus item spacing, and reports the total to TTRecorder. State
 * for each list lives in a static map keyed by the list instance, so scrollBegan must run before
 * scrollEnded for the same list.
 */
package com.dalnonex.android.touchtest.recording;

import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TTAbsListViewRecorderHelper {
	/**
	 * Holds one entry per list instance; getDeltaScrollHelper creates each entry when it is first
	 * needed.
	 */
	private static final Map<AbsListView, TTScrollDataHolder> scrollDataHolders = new HashMap<AbsListView, TTAbsListViewRecorderHelper.TTScrollDataHolder>();

	private static class TTScrollDataHolder {
		public int firstVisiblePosition;
		public int firstChildTop;
		/**
		 * Caches a height for each adapter position, one entry per row, keyed by the row's first
		 * position.
		 */
		public Map<Integer, Integer> rowHeights;

		public int count;

		TTScrollDataHolder() {
			rowHeights = new HashMap<Integer, Integer>();
		}
	}

	public static TTScrollDataHolder getDeltaScrollHelper(AbsListView absListView) {
		TTScrollDataHolder deltaScroll = scrollDataHolders.get(absListView);
		if (deltaScroll == null) {
			deltaScroll = new TTScrollDataHolder();
			deltaScroll.count = absListView.getCount();
			scrollDataHolders.put(absListView, deltaScroll);
		} else if (deltaScroll.count != absListView.getCount()) {
			deltaScroll.count = absListView.getCount();
			deltaScroll.rowHeights.clear();
		}
		return deltaScroll;
	}

	public static void scrollEnded(AbsListView absListView) {
		if (TTRecorder.isRecording()) {
			int numColumns = getNumColumns(absListView);
			TTScrollDataHolder deltaScroll = getDeltaScrollHelper(absListView);
			int currentVisiblePosition = absListView.getFirstVisiblePosition();
			int endFirstChildPixelTop = absListView.getChildAt(0).getTop();
			int start = Math.min(currentVisiblePosition, deltaScroll.firstVisiblePosition);
			int end = Math.max(currentVisiblePosition, deltaScroll.firstVisiblePosition);
			// Starts from the change in the first child's offset. For example, with a scroll that
			// began at position 2 with top -30 and ended at position 5 with top -10, one column,
			// rows 100 high and spacing 1, this gives -20. The loop then adds 101 for each of
			// positions 2, 3 and 4, so 283 is recorded.
			int deltaTopChild = Math.abs(endFirstChildPixelTop) - (Math.abs(deltaScroll.firstChildTop));
			int itemSpacing = getItemSpacing(absListView);
			for (int i = start; i < end; i += numColumns) {
				if (i < end) {
					// A row with no cached height uses the height of the current first child.
					int rowHeight = deltaScroll.rowHeights.get(i) != null ? deltaScroll.rowHeights.get(i) : absListView.getChildAt(0).getHeight();
					// Scrolling back toward the top makes the distance negative.
					if (currentVisiblePosition < deltaScroll.firstVisiblePosition) {
						deltaTopChild -= rowHeight + itemSpacing;
					} else {
						deltaTopChild += rowHeight + itemSpacing;
					}
				}
			}
			if (deltaTopChild != 0) {
				TTRecorder.recordScroll(absListView, deltaTopChild);
			}
		}
	}

	public static void scrollBegan(AbsListView absListView) {
		if (TTRecorder.isRecording()) {
			TTScrollDataHolder deltaScroll = getDeltaScrollHelper(absListView);
			deltaScroll.firstVisiblePosition = absListView.getFirstVisiblePosition();
			deltaScroll.firstChildTop = absListView.getChildAt(0).getTop();
			buildRowHeight(absListView, deltaScroll.firstVisiblePosition, absListView.getChildCount(), absListView.getCount());
		}
	}

	public static void buildRowHeight(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (TTRecorder.isRecording() && totalItemCount != 0 && visibleItemCount != 0) {
			int numColumns = getNumColumns(absListView);
			TTScrollDataHolder deltaScroll = getDeltaScrollHelper(absListView);
			// Steps by the column count so only the first child of each row is measured. For
			// example, with three columns, first visible position 6 and nine children, positions
			// 6, 9 and 12 are cached.
			for (int i = 0; i < visibleItemCount; i += numColumns) {
				if (i < visibleItemCount) {
					if (deltaScroll.rowHeights.get(firstVisibleItem + i) == null) {
						deltaScroll.rowHeights.put(firstVisibleItem + i, absListView.getChildAt(i).getHeight());
					}
				}
			}
		}
	}

	private static int getNumColumns(AbsListView absListView) {
		int numColumns = 1;
		if (absListView instanceof GridView) {
			try {
				// Reads the private field by reflection; a list that is not a grid, or any
				// failure, leaves one column.
				Field numColumnsField = GridView.class.getDeclaredField("mNumColumns");
				numColumnsField.setAccessible(true);
				numColumns = numColumnsField.getInt(absListView);
				TTLog.log("numColumns for GridView is " + numColumns);
			} catch (Exception e) {
				TTLog.log("Unable to read numColumns for GridView, scroll recording may be inaccurate");
			}
		}
		return numColumns;
	}

	/**
	 * The divider height of a ListView or the horizontal spacing of a
	 * GridView.
	 * 
	 * @param absListView
	 *            - the list
	 */
	private static int getItemSpacing(AbsListView absListView) {
		int dividerSpace = 0;
		if (absListView instanceof ListView) {
			if (((ListView) absListView).getDivider() != null) {
				dividerSpace = ((ListView) absListView).getDivider().getBounds().height();
			} else {
				dividerSpace = ((ListView) absListView).getDividerHeight();
			}
		}
		if (absListView instanceof GridView) {
			int horizontalSpacing = 0;
			try {
				Field hSpaceField = GridView.class.getDeclaredField("mHorizontalSpacing");
				hSpaceField.setAccessible(true);
				horizontalSpacing = hSpaceField.getInt(absListView);
				TTLog.log("horizontalSpacing for GridView is " + horizontalSpacing);
			} catch (Exception e) {
				TTLog.log("Unable to read horizontalSpacing for GridView, scroll recording may be inaccurate");
			}

			dividerSpace = horizontalSpacing;

		}
		return dividerSpace;
	}
}
