package com.velnovex.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Custom Adapter to handle the boilerplate for ArrayListAdapters
 *
 */
public abstract class VelnovexBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    /**
     * The inflater.
     */
    protected LayoutInflater inflater;

    /**
     * The Data Provider for the adapter
     */
    protected ArrayList<T> mDataProvider;

    /**
     * Gets the context.
     *
     * @return the context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Sets the context.
     *
     * @param context the new context
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Gets the data provider.
     *
     * @return the data provider
     */
    public ArrayList<T> getDataProvider() {
        return mDataProvider;
    }

    /**
     * Sets the data provider.
     *
     * @param dataProvider the new data provider
     */
    public void setDataProvider(ArrayList<T> dataProvider) {
        this.mDataProvider = dataProvider;
    }


    /**
     * Instantiates a new velnoVex base adapter.
     *
     * @param context the context
     */
    public VelnovexBaseAdapter(Context context) {
        // With a null context, no inflater is created and inflater stays null.
        this.mContext = context;

        if (context != null) {
            initialize();
        }
    }

    /**
     * Initialize.
     */
    private void initialize() {
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null data provider counts as empty, so the list never asks getItem for a row.
        return (mDataProvider != null) ? mDataProvider.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDataProvider.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        return null;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null)
            super.unregisterDataSetObserver(observer);
    }


}
