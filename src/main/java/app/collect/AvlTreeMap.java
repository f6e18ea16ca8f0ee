package app.collect;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import app.util.NaturalComparator;

/**
 * A map backed by an AVL tree.
 *
 * Its nodes are also kept in a circular linked list through the header
 * node, in the order in which they were inserted.
 */
public final class AvlTreeMap extends AbstractMap 
	implements Serializable
{
    /** The comparator that stands for the natural ordering of the keys. */
    public static final NaturalComparator NATURAL_ORDER = new NaturalComparator (4);

    /**
     * Fixed to NATURAL_ORDER by the only constructor. findNode compares it by identity to pick the
     * Comparable path.
     */
    public final Comparator comparator;

    /** The root node of the tree. */
    public Node root;

    /** The number of entries in the collection. */
    public int size = 0;

    /** Counts the number of modifications this map has undergone. */
    public int modCount = 0;

    /** The cache for {@link #entrySet()}. */
    public MapView entrySetView;
    /** The cache for {@link #keySet()}. */
    public MapView keySetView;

    /** The sentinel node of the linked list of nodes. */
    public final Node header = new Node ();

/// Constructors

	public
	AvlTreeMap ()
	{
		comparator = NATURAL_ORDER;
	}

/// Methods

	/**
	 * Returns the node associated with the specified key, optionally
	 * creating it.
	 *
	 * @param key key whose node is to be returned.
	 * @param insert whether to create the node if it is missing.
	 * @return the node with this key, or null if this map contains
	 * no mapping for the key and insert is false.
	 *
	 * @exception ClassCastException if the key cannot be compared
	 *		  with the keys currently in the map.
	 */
	public final Node findNode (final Object key, final boolean insert)
	{
		final Comparator cpr = this.comparator;
		final Node header = this.header;
		Node next, last = null;
		int rel = 0;
		// An empty tree skips the search and leaves last null, so an insert then becomes the root.
		if ((next = root) != null) {
			// With natural ordering the key compares itself.
			Comparable k = (cpr == NATURAL_ORDER)
				? (Comparable) key
				: null;

			// Iterative tree traversal.
			do {
				last = next;
				if (k != null)
					rel = k.compareTo (last.key);
				else
					rel = cpr.compare (key, last.key);
				// An equal key returns the existing node, so an insert never creates a duplicate
				// key.
				if (rel == 0) {
					return last;
				} else if (rel < 0) {
					next = last.left;
				} else {
					next = last.right;
				}
			} while (next != null);
		}
		if (!insert) {	// Query mode.
			return null;
		} else {	// Insert.
			// Create a new leaf node, linked in just before the header.
			final Node nextAfter = header;
			// The header's prev is the current tail, so new nodes are appended in insertion order.
			Node node = new Node (last, key, nextAfter, nextAfter.prev);
			if (last == null) {	// Insert to root node.
				// A lone root is never compared with anything, so a non-Comparable first key is
				// rejected here. Otherwise it would only fail on the next insert.
				if (cpr == NATURAL_ORDER
					&& !(key instanceof Comparable)
				) {
					throw new ClassCastException (key.getClass ().getName ()
						+ " is not Comparable");
				}
				root = node;
			} else {	// Standard AVL tree insert.
					// Insert as a leaf node.
				if (rel < 0) {
					last.left = node;
				} else {
					last.right = node;
				}

				// Then rebalance the tree.
				rebalance (last, true);
			}
			// Only a new node counts as a modification. Finding an existing key returns before
			// this.
			size++;	// Update size and modCount.
			modCount++;
			return node;
		}
	}

	/**
	 * Locate whether the entry exists in the table.
	 *
	 * @param entry An instance of Map.Entry.
	 * @return the node holding the entry, or null.
	 */
	public final Node findEntry (final Map.Entry entry)
	{
		Node node = null;
		Object key = entry.getKey ();
		// A null key, or one that cannot be compared, counts as absent instead of throwing.
		if (key != null) {
			try {
				node = findNode (key, false);
			} catch (ClassCastException e) {
				return null;
			}
		}
		boolean found = false;
		if (node != null) {
			Object value1 = node.value;
			Object value2 = entry.getValue ();
			// The identity check lets two null values match.
			if (value1 == value2 ||
				(value1 != null && value1.equals (value2)))
			{
				found = true;
			}
		}
		return found ? node : null;
	}

	/**
	 * Rebalances the tree from the given node up to the root.
	 *
	 * @param z
	 *	the lowest node whose subtree has changed.
	 * @param insert
	 *	true if rebalance() used to insert; false if to delete.
	 */
	public final void rebalance (Node z, final boolean insert)
	{
		// A missing child counts as height 0, so a leaf has height 1. A balance of lh - rh = -2
		// (for example 0 and 2) means the right side is too tall.
		while (z != null) {
			final Node zl = z.left;
			final Node zr = z.right;
			final int lh = (zl != null) ? zl.height : 0;
			final int rh = (zr != null) ? zr.height : 0;
			int newBalance = lh - rh;
			switch (newBalance) {
			case -2:
				Node yl = zr.left;
				Node yr = zr.right;
				int ryh = (yr != null) ? yr.height : 0;
				int lyh = (yl != null) ? yl.height : 0;
				int bal = lyh - ryh;
				// Right-right (-1) needs one left rotation. Right-left needs a double rotation. On
				// delete a balance of 0 also takes the single rotation.
				if (bal == -1 || (bal == 0 && !insert)) {
					rotateLeft (z);
				} else {
					rotateRight (zr);
					rotateLeft (z);
				}
				// After an insert, one rotation restores the subtree's old height, so ancestors
				// are unaffected. A delete can still shrink it, so the walk goes on.
				if (insert) {
					return;	// Insert needs just one restructuring.
				}
				break;
			case 2:
				Node xl = zl.left;
				Node xr = zl.right;
				int ryh2 = (xr != null) ? xr.height : 0;
				int lyh2 = (xl != null) ? xl.height : 0;
				bal = lyh2 - ryh2;
				// Mirror of the -2 case for a left side that is too tall.
				if (bal == 1 || (bal == 0 && !insert)) {
					rotateRight (z);
				} else {
					rotateLeft (zl);
					rotateRight (z);
				}
				if (insert) {
					return;	// Insert needs just one restructuring.
				}
				break;
			case 0:
				// On insert, a balance of 0 means the shorter side caught up.
				z.height = lh + 1;
				if (insert) {
					return;	// Max possible height of z has not changed.
				}
				break;
			default:
				z.height = Math.max (lh, rh) + 1;
				if (!insert) {
					return;	// The height of z has not shrunk.
				}
				break;
			}
			z = z.parent;
		}
	}

	/**
	 * Removes all mappings from this map.
	 */
	@Override
	public final void clear ()
	{
		// Nodes are not unlinked one by one. Bumping modCount marks views and iterators as
		// outdated.
		root = null;
		size = 0;
		modCount++;
		final Node header = this.header;
		// An empty list is the header linked to itself.
		header.next = header.prev = header;
	}

	/**
	 * Returns true if this map contains a mapping for the specified
	 * key.
	 *
	 * @param key key whose presence in the Map is to be tested.
	 * @return true if this map contains a mapping for the specified
	 * key; false for a null key or one that cannot be compared.
	 */
	@Override
	public final boolean containsKey (final Object key)
	{
		Node node;
		if (key != null) {
			try {
				node = findNode (key, false);
			} catch (ClassCastException e) {
				node = null;
			}
		} else {
			node = null;
		}
		return node != null;
	}

	/**
	 * Delete a node from the tree.
	 * A node with two children is replaced by the nearest node taken
	 * from its taller subtree.
	 * 
	 * @param xx	the node to remove.
	 * @param deleteFromHeader	whether to unlink the node from the linked list too.
	 */
	public final void removeNode (Node xx, final boolean deleteFromHeader)
	{
		// Delete xx from the double-linked list.
		if (deleteFromHeader) {
			// Only done for the node leaving the map. A replacement node keeps its place in
			// insertion order.
			final Node xprev = xx.prev;
			xprev.next = xx.next;
			xx.next.prev = xprev;
		}
		Node xl = xx.left;
		Node xr = xx.right;
		final Node xparent = xx.parent;

		// A node with two children is swapped with its in-order neighbour. That is the rightmost
		// node on the left if the left side is taller, otherwise the leftmost node on the right.
		// The neighbour has at most one child.
		if (xl != null && xr != null) {	
			// Exchange xx by a descendent from the taller subtree.
			Node xy;
			if (xl.height > xr.height) {
				do {
					xy = xl;
					xl = xl.right;
				} while (xl != null);
			} else {
				do {
					xy = xr;
					xr = xr.left;
				} while (xr != null);
			}
			// Also rebalances and updates size and modCount.
			removeNode (xy, false);

			// The children of xx may have changed by the removal above.
			int leftHeight = 0;
			xl = xx.left;
			if (xl != null) {
				leftHeight = xl.height;
				xy.left = xl;
				xl.parent = xy;
				xx.left = null;
			}
			int rightHeight = 0;
			xr = xx.right;
			if (xr != null) {
				rightHeight = xr.height;
				xy.right = xr;
				xr.parent = xy;
				xx.right = null;
			}
			// xy takes over xx's children, so its height comes from them. The rebalancing walk has
			// already run up to the root.
			xy.height = Math.max (leftHeight, rightHeight) + 1;
			replaceChild (xx, xy);	
			return;
		}
		// At most one node not null.
		if (xl != null) {
			replaceChild (xx, xl);
			xx.left = null;
		} else if (xr != null) {
			replaceChild (xx, xr);
			xx.right = null;
		} else {
			replaceChild (xx, null);
		}
		// The old parent is the lowest node whose subtree shrank.
		rebalance (xparent, false);
		size--;
		modCount++;
	}

	/**
	 * Replace oldNode as a child of its parent with newNode.
	 * newNode may be null.
	 */
	public final void replaceChild (final Node oldNode, final Node newNode)
	{
		final Node p = oldNode.parent;
		oldNode.parent = null;
		if (newNode != null) {
			newNode.parent = p;
		}
		if (p != null) {
			// The parent's side is chosen by identity, so oldNode must be a child of p.
			if (p.left == oldNode) {
				p.left = newNode;
			} else {
				p.right = newNode;
			}
		} else {	// newNode becomes root
			root = newNode;
		}
	}

	/**
	 * Rotate Node x to the left.
	 *
	 * @param x the node to rotate (<b>must not be null</b>)
	 */
	public final void rotateLeft (final Node x)
	{
		// x must have a right child.
		final Node l = x.left;
		final Node r = x.right;
		final Node rl = r.left;
		final Node rr = r.right;
		int rlh = 0;
		int rrh = 0;
		int xh = 0;
		x.right = rl;
		if (rl != null) {
			rlh = rl.height;
			rl.parent = x;
		}
		replaceChild (x, r);
		r.left = x;
		x.parent = r;

		if (l != null) {
			xh = l.height;
		}
		if (rl != null) {
			rlh = rl.height;
		}
		// x is updated before r because r's height depends on it. For example, l=1, rl=1 and rr=2
		// give x=2 and r=3.
		x.height = Math.max (xh, rlh) + 1;
		if (rr != null) {
			rrh = rr.height;
		}
		r.height = Math.max (x.height, rrh) + 1;
	}

	/**
	 * Rotate Node x to the right.
	 *
	 * @param x the node to rotate (<b>must not be null</b>)
	 */
	public final void rotateRight (final Node x)
	{
		final Node l = x.left;
		final Node r = x.right;
		final Node ll = l.left;
		final Node lr = l.right;
		x.left = lr;
		int lrh = 0;
		int llh = 0;
		int rh = 0;
		if (lr != null) {
			lrh = lr.height;
			lr.parent = x;
		}
		replaceChild (x, l);
		l.right = x;
		x.parent = l;

		if (r != null) {
			rh = r.height;
		}
		if (lr != null) {
			lrh = lr.height;
		}
		// Mirror of rotateLeft. The left child l must exist.
		x.height = Math.max (rh, lrh) + 1;	// x is further down the tree
		if (ll != null) {
			llh = ll.height;
		}
		l.height = Math.max (x.height, llh) + 1;
	}

/// View implementations

	/**
	 * Returns a set view of the mappings contained in this map.
	 *
	 * @return a set view of the mappings contained in this map.
	 */
	@Override
	public final Set entrySet ()
	{
		// The view is created on first use and then reused on every call.
		Set ret = entrySetView;
		if (ret == null) {
			ret = new MapView (this, 0);	// 0 selects the entry view
			entrySetView = (MapView)ret;
		}
		return ret;
	}

	/**
	 * Returns a set view of the keys contained in this map.
	 *
	 * @return a set view of the keys contained in this map.
	 */
	@Override
	public final Set keySet ()
	{
		Set ret = keySetView;
		if (ret == null) {
			ret = new MapView (this, 1);	// 1 selects the key view
			keySetView = (MapView) ret;
		}
		return ret;
	}

/// AbstractMap overrides

	/**
	 * Returns the value mapped to by <tt>key</tt>.
	 *
	 * @param key the key to map
	 * @return the value mapped to <tt>key</tt>, or null for a null key
	 * or one that cannot be compared.
	 */
	@Override
	public final Object get (final Object key)
	{
		Node node;
		if (key != null) {
			try {
				node = findNode (key, false);
			} catch (ClassCastException e) {
				node = null;
			}
		} else {
			node = null;
		}
		return node != null
			? node.value
			: null
		;
	}

	/**
	 * Associates the given key to the given value. If the map
	 * previously contained a mapping for this key, the old value is
	 * replaced by the specified value.
	 *
	 * @param key Key with which the specified value is to be associated.
	 * @param value Value is to be associated with the specified key.
	 * @return previous value associated with specified key, or null if
	 *	   there was no mapping for key.  A null return can also indicate
	 *         that the map previously associated null with the
	 *         specified key.
	 * @exception ClassCastException if the key cannot be compared
	 *            with the keys currently in the map.
	 * @exception NullPointerException if the key is null.
	 */
	@Override
	public final Object put (final Object key, final Object value)
	{
		// Null keys are rejected here, while get, containsKey and remove just report absence for
		// them.
		if (key != null) {
			Node node = findNode (key, true);
			Object ret = node.value;
			node.value = value;
			return ret;
		} else {
			throw new NullPointerException ("key == null");
		}
	}

	/**
	 * Removes the mapping for this key from this map if present.
	 *
	 * @param key key whose mapping is to be removed from the map.
	 * @return previous value associated with specified key, or null
	 *	   if there was no mapping for key.  A null return can
	 *	   also indicate that the map previously associated null
	 *	   with the specified key.
	 */
	@Override
	public final Object remove (final Object key)
	{
		Node node;
		if (key != null) {
			try {
				node = findNode (key, false);
			} catch (ClassCastException e) {
				node = null;
			}
		} else {
			node = null;
		}
		if (node != null) {
			removeNode (node, true);
		}
		// removeNode leaves the node's value in place, so it can still be read here.
		return node != null
			? node.value
			: null
		;
	}

	/**
	 * Returns the number of key-value mappings in this map.
	 *
	 * @return the number of key-value mappings in this map.
	 */
	@Override
	public final int size ()
	{
		return size;
	}
}
