package com.dormevio.zhiyue.android.model.meta.clip;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The app's clips in the server's order; two lists are equal when they hold the same clips.
 */
public class ClipMetaList extends ArrayList<ClipMetaList.ClipMeta> {

	/**
	 * Equal only when both id and name match. hashCode uses the same two fields. List equality
	 * also depends on order.
	 */
	public static class ClipMeta {
		final String id;
		final String name;

		public ClipMeta(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ClipMeta && id.equals(((ClipMeta) o).id) && name.equals(((ClipMeta) o).name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, name);
		}
	}
}
