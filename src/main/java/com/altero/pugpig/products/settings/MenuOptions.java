/*
 * Keeps settings menu items in an ordered list for display plus a map from id to item for lookups,
 * and updates both together on add and clear.
 */
package com.altero.pugpig.products.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuOptions {
	private final List<Item> list = new ArrayList<Item>();
	private final Map<String, Item> map = new HashMap<String, Item>();

	private void add(Item item) {
		list.add(item);
		// A duplicate id adds a second list entry, but the map keeps only the latest item.
		map.put(item.id, item);
	}

	public void add(String id, String content) {
		add(new Item(id, content));
	}

	public void clear() {
		list.clear();
		map.clear();
	}

	public Item get(String id) {
		return map.get(id);
	}

	/**
	 * Positions at or past the end give null; a negative position reaches list.get and throws.
	 */
	public Item get(int position) {
		return list.size() > position ? list.get(position) : null;
	}
			
	public List<Item> list() {
		return list;
	}

	public static class Item {
		public final String id;
		public final String content;

		public Item(String id, String content) {
			this.id = id;
			this.content = content;
		}

		@Override
		public String toString() {
			return content;
		}
	}
}
