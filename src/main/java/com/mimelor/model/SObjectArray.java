package com.mimelor.model;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The same objects keyed by id and in row order.
 */
public class SObjectArray<T> {

	public SparseArray<T> list;
	public ArrayList<T> arrayList;

	public SObjectArray(SparseArray<T> list, ArrayList<T> arrayList) {
		this.list = list;
		this.arrayList = arrayList;
	}
}
