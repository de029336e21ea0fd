package dev.localtype.keyboard

/// The hosts a user has typed, ranked by count and kept current by last
/// use. At most [MAX] hosts are remembered.
class RememberedDomains(private val store: Store) {
	/// One memory row. [day] is days since the epoch; it is the recency that
	/// breaks count ties.
	data class Entry(
		val host: String, val count: Int, val day: Long,
	)

	/// Persistence is the app layer's business. A store must persist the
	/// handed entries as given and load them back; loaded entries are
	/// sanitized here.
	interface Store {
		fun load(): List<Entry>
		fun save(entries: List<Entry>)
	}

	private val byHost = LinkedHashMap<String, Entry>().apply {
		for (e in store.load()) {
			// Skips empty hosts, counts below 1 and repeated hosts (the first one wins), and stops
			// adding at MAX in load order; nothing is saved back here.
			if (e.host.isEmpty() || e.count < 1 || containsKey(e.host) || size >= MAX) continue
			// A count past the cap is clamped like [typed] does rather than
			// dropping the entry.
			put(e.host, e.copy(count = e.count.coerceAtMost(MAX_COUNT)))
		}
	}

	/// Entries ranked for display: count descending, most recently used
	/// first among ties, host as a last resort so the order is total.
	/// Recency is set by [typed] and [used].
	val entries: List<Entry> get() = byHost.values.sortedWith(ORDER)

	/// Entries with a count of at least [OFFER_AFTER], in [entries] order.
	/// Cached until the next change.
	private var offeredNow: List<Entry>? = null
	val offered: List<Entry> get() =
		offeredNow ?: entries.filter { it.count >= OFFER_AFTER }.also { offeredNow = it }

	/// The user completed [host] at [day] (days since the epoch): its count
	/// grows by one, up to [MAX_COUNT], and its day is updated.
	fun typed(host: String, day: Long) {
		// Eviction runs only for a new host and before the insert, so the host being typed is
		// never the one dropped.
		if (byHost[host] == null && byHost.size >= MAX) {
			// Evict the least valuable entry to make room: least-recently
			// seen first, then lowest count, then host.
			byHost.values.minWithOrNull(EVICTION)?.let { byHost.remove(it.host) }
		}
		val prev = byHost[host]
		byHost[host] = Entry(host, ((prev?.count ?: 0) + 1).coerceAtMost(MAX_COUNT), day)
		changed()
	}

	/// Recency-only touch: the count is left alone. Does nothing for a host
	/// that isn't remembered.
	fun used(host: String, day: Long) {
		val prev = byHost[host] ?: return
		// On the same day nothing changes, so there is no save or onChange.
		if (prev.day == day) return
		byHost[host] = prev.copy(day = day)
		changed()
	}

	/// Forget one domain.
	fun remove(host: String) {
		if (byHost.remove(host) != null) changed()
	}

	/// Fold restored backup entries into the store without clobbering live
	/// evidence. An entry is accepted only if its host is valid, its ending
	/// is in [endings], its count is at least 1 and its day is not negative;
	/// days later than [today] are clamped to it. An unknown host is adopted
	/// while there is room; a known one takes the larger count and the later
	/// day. Returns how many hosts were new.
	fun merge(incoming: List<Entry>, today: Long, endings: Set<String>): Int {
		var changed = false
		var added = 0
		for (inc in incoming) {
			if (!DomainCodec.validHost(inc.host)) continue
			if (!endings.contains(inc.host.substringAfterLast('.'))) continue
			if (inc.count < 1 || inc.day < 0L) continue
			val count = inc.count.coerceAtMost(MAX_COUNT)
			val incDay = inc.day.coerceAtMost(today)
			val cur = byHost[inc.host]
			if (cur == null) {
				// Unlike typed, merge never evicts: a full store drops unknown hosts.
				if (byHost.size >= MAX) continue
				byHost[inc.host] = Entry(inc.host, count, incDay)
				added++
			} else {
				// Fields merge separately: current (5, day 100) and incoming (3, day 120) give (5,
				// day 120).
				if (count <= cur.count && incDay <= cur.day) continue
				byHost[inc.host] = Entry(inc.host,
					maxOf(count, cur.count), maxOf(incDay, cur.day))
			}
			changed = true
		}
		// One save and one onChange for the whole batch.
		if (changed) changed()
		return added
	}

	/// Forget everything.
	fun clear() {
		if (byHost.isEmpty()) return
		byHost.clear()
		changed()
	}

	/// Fired after every mutation; null until someone listens.
	var onChange: (() -> Unit)? = null

	private fun changed() {
		offeredNow = null
		// The store gets insertion order, not ranked order.
		store.save(byHost.values.toList())
		onChange?.invoke()
	}

	companion object {
		/// Most remembered domains.
		const val MAX = 64
		/// The largest count an entry may carry.
		private const val MAX_COUNT = 9999
		/// The count from which a host appears in [offered].
		const val OFFER_AFTER = 2
		/// The ranking order (count desc, recency desc, host asc).
		private val ORDER: Comparator<Entry> = compareByDescending<Entry> { it.count }
			.thenByDescending { it.day }
			.thenBy { it.host }

		/**
		 * Host descending means that, among equal day and count, the alphabetically last host is
		 * evicted first.
		 */
		private val EVICTION: Comparator<Entry> = compareBy<Entry> { it.day }
			.thenBy { it.count }
			.thenByDescending { it.host }
	}
}
