/*
 * Remembers recent integer ids in a fixed number of generations, giving duplicate detection over a
 * sliding window in bounded memory. New ids enter the newest set at index 0. When that set fills,
 * the oldest set is discarded and an empty one is pushed to the front. Membership checks scan
 * every generation. Iteration, removal and array conversion throw UnsupportedOperationException.
 */
package net.solnetix.seer.messaging.processors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Check for unique messageids.  Needs to be bounded size, but we also need
 * some sort of guarantee that unique IDs persist for some finite amount of
 * time.
 */
class BoundRotatingSet implements Set<Integer>{
	List<Set<Integer>> sets;
	int setsize;

	public BoundRotatingSet() {
		// With 4 generations of 50, the steady state is [k, 50, 50, 50] with k in 0..49, so the
		// set remembers the latest 150 to 199 ids.
		this(4,50);
	}

	public BoundRotatingSet(int count, int size) {
		setsize = size;
		sets = new ArrayList<Set<Integer>>();
		for(int ii=0; ii<count; ++ii)
			sets.add(new TreeSet<Integer>());
	}
	/**
	 * Add if not already present.
	 * @param id the id to add
	 * @return false on a duplicate
	 */
	@Override
	public boolean add(Integer id) {
		// The id is checked against all generations before insertion; a repeated id is rejected
		// and its age is not refreshed.
		for(Set<Integer> s : sets)
			if(s.contains(id))
				return false;
		sets.get(0).add(id);
		if(sets.get(0).size() >= setsize) {
			// The first rotations discard the still-empty trailing sets, so nothing is forgotten
			// until every generation has held ids.
			sets.remove(sets.size()-1);
			sets.add(0, new TreeSet<Integer>());
		}
		return true;
	}

	@Override
	public int size() {
		// add never stores an id present in another generation, so the sets are disjoint and this
		// sum counts distinct ids.
		int ret=0;
		for(Set<Integer> s : sets) {
			ret+=s.size();
		}
		return ret;
	}

	@Override
	public boolean isEmpty() {
		if(size() == 0)
			return true;
		return false;
	}

	@Override
	public boolean contains(Object id) {
		for(Set<Integer> s : sets)
			if(s.contains(id))
				return true;
		return false;
	}

	@Override
	public Iterator<Integer> iterator() {
		throw new UnsupportedOperationException("Not supported at this time");
	}

	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException("Not supported at this time");
	}

	@Override
	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException("Not supported at this time");
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for(Object o : c) {
			if(!contains(o))
				return false;
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends Integer> c) {
		boolean affected = false;
		for(Integer i : c) {
			// Returns true if at least one element was new.
			if(add(i))
				affected = true;
		}
		return affected;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("Not supported at this time");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("Not supported at this time");
	}

	@Override
	public void clear() {
		// Empties each generation but keeps their count.
		for(Set<Integer> s: sets) {
			s.clear();
		}
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("Not supported at this time");
	}

}
