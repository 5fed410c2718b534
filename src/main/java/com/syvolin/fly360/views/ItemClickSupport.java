/*
 * Attaches item click and long-click callbacks to a RecyclerView by installing one shared pair of
 * View listeners on each child view as it is attached. The instance is stored in the
 * RecyclerView's tag, so later calls to from return the same object and its callbacks. When a
 * child is clicked, the child listeners look up its ViewHolder and forward the adapter position.
 * Set the callbacks before children attach, because a child only gets the View listeners if it is
 * attached while the matching callback is non-null.
 */
package com.syvolin.fly360.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvolin.fly360.R;

public class ItemClickSupport {

	private final RecyclerView recyclerView;

	private OnItemClickListener itemClickListener;
	private OnItemLongClickListener itemLongClickListener;

	public interface OnItemClickListener {

		void onItemClick(RecyclerView recyclerView, int position, View v);
	}

	public interface OnItemLongClickListener {

		boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
	}

	/**
	 * Private so that callers go through from. from reuses the tagged instance, so repeated calls
	 * never add a second attach listener to one RecyclerView.
	 */
	private ItemClickSupport(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		recyclerView.setTag(R.id.item_click_support, this);
		recyclerView.addOnChildAttachStateChangeListener(attachListener);
	}

	public static ItemClickSupport from(RecyclerView recyclerView) {
		ItemClickSupport itemClickSupport = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
		if (itemClickSupport == null) {
			itemClickSupport = new ItemClickSupport(recyclerView);
		}
		return itemClickSupport;
	}

	public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
		return this;
	}

	public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
		itemLongClickListener = listener;
		return this;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
				// getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the item was
				// removed or a layout is pending, and that value is passed on unchanged.
				itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
			}
		}
	};

	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (itemLongClickListener != null) {
				RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
				// The callback's result tells the View whether the long press was consumed. With
				// no callback, false lets normal handling continue.
				return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
			}
			return false;
		}
	};

	private RecyclerView.OnChildAttachStateChangeListener attachListener
					= new RecyclerView.OnChildAttachStateChangeListener() {
		@Override
		public void onChildViewAttachedToWindow(View view) {
			// Installed only when a callback is set at attach time. Children attached earlier keep
			// whatever listener they already had.
			if (itemClickListener != null) {
				view.setOnClickListener(onClickListener);
			}
			if (itemLongClickListener != null) {
				view.setOnLongClickListener(onLongClickListener);
			}
		}

		@Override
		public void onChildViewDetachedFromWindow(View view) {
		}
	};
}
