/*
 * Runs a best-first path search over a TileMap, spread across many calls so no single call does
 * the whole search. enqueueRequest queues MoveRequests, and process takes one at a time: the call
 * that picks it up starts the search from its from and to nodes, and later calls advance it by a
 * given number of expansions through step. The open list is kept sorted by ascending cost, so
 * pollFirst always expands the cheapest node. A request that finishes, with a path or without one,
 * moves to the completed list, where takeCompleted hands it to the caller by target.
 */
package unnamed;

import java.util.Vector;

public class MovePlanner {

    /**
     * 0 until start is first called, 1 while searching, 2 when the goal is reached, 3 when the
     * open list runs dry or the search is cancelled; process calls start again whenever this is
     * not 1.
     */
    private int state = 0;
    private unnamed.TileMap map;
    public Vector openList;
    private Vector closedList;
    private Vector neighbors;
    private unnamed.PathNode startNode;
    private unnamed.PathNode goalNode;
    private Vector completed;
    private Vector requests;
    private unnamed.MoveRequest current;
    /**
     * Set when cancelRequest names the target of the request in progress; the next step ends with
     * state 3 and process then drops that request without adding it to completed.
     */
    private boolean cancelled;

    public MovePlanner(unnamed.TileMap map) {
        this.map = map;
        openList = new Vector();
        closedList = new Vector();
        neighbors = new Vector();
        completed = new Vector();
        requests = new Vector();
    }

    private void clearLists() {
        openList.removeAllElements();
        closedList.removeAllElements();
        neighbors.removeAllElements();
        System.gc();
    }

    public void start(unnamed.PathNode startNode, unnamed.PathNode goalNode) {
        this.startNode = startNode;
        this.goalNode = goalNode;
        // The lists are not cleared here; process calls clearLists after each search ends, so the
        // open list should hold only the start node.
        openList.addElement(this.startNode);
        state = 1;
        cancelled = false;
    }

    public int step() {
        unnamed.PathNode parent;
        unnamed.PathNode next;
        unnamed.PathNode open;
        unnamed.PathNode closed;
        int i;

        if (state == 0) {
            return -1;
        }
        if (state == 2) {
            return state;
        }

        if (openList.size() == 0 || cancelled) {
            state = 3;
            return state;
        } else {
            neighbors.removeAllElements();
            parent = pollFirst(openList);

            // The goal test runs when a node is taken off the open list, not when it is generated.
            // The path follows parent links back from the goal, inserting each node at the front
            // so it runs from start to goal. current must already be set, which process ensures.
            if (parent.isGoal(goalNode)) {
                current.path = new Vector();
                next = parent;
                while (next != null) {
                    current.path.insertElementAt(next, 0);
                    next = next.parent;
                }
                state = 2;
                return state;
            }

            parent.expand(map, neighbors, goalNode);

            // A neighbour is dropped if the same cell already sits in the open or closed list at a
            // lower cost; an equal or higher old cost is replaced. For example, open cell (3,4) at
            // cost 7 is replaced by a new cost 7 but kept against cost 8.
            for (i = neighbors.size() - 1; i >= 0; i--) {
                next = (unnamed.PathNode) neighbors.elementAt(i);

                open = findSameCell(openList, next);
                if (open != null && next.cost > open.cost) continue;

                closed = findSameCell(closedList, next);
                if (closed != null && next.cost > closed.cost) continue;

                if (open != null) openList.removeElement(open);
                if (closed != null) closedList.removeElement(closed);

                insertSorted(openList, next);
            }

            closedList.addElement(parent);
            return state;
        }
    }

    public void enqueueRequest(unnamed.MoveRequest request) {
        unnamed.MoveRequest prev;
        // Earlier results, pending requests and an in-progress search for the same target are all
        // discarded, so only the newest request for a target survives.
        for (int i = completed.size() - 1; i >= 0; i--) {
            prev = (unnamed.MoveRequest) completed.elementAt(i);
            if (prev.target == request.target) {
                completed.removeElement(prev);
            }
        }
        cancelRequest(request.target);
        requests.addElement(request);
    }

    public void cancelRequest(Object target) {
        unnamed.MoveRequest request;
        for (int i = requests.size() - 1; i >= 0; i--) {
            request = (unnamed.MoveRequest) requests.elementAt(i);
            if (request.target == target) {
                requests.removeElement(request);
            }
        }
        if (current != null && current.target == target) {
            cancelled = true;
        }
    }

    public void process(int steps) {
        // Requests are served in the order they were queued.
        if (current == null && requests.size() > 0) {
            current = (unnamed.MoveRequest) requests.firstElement();
            requests.removeElement(current);
            cancelled = false;
        }
        if (current != null) {
            // The call that starts a search does not step it; expansion begins on the next call.
            if (state != 1) {
                start(current.from, current.to);
            } else {
                if (map != null) {
                    // Runs up to steps expansions, stopping early once state leaves 1.
                    for (int i = steps; i > 0 && state == 1; i--) {
                        step();
                    }
                }
            }
            // A cancelled search drops current and clears the lists for the next start().
            if (cancelled) {
                current = null;
                clearLists();
            } else if (state == 2) {
                completed.addElement(current);
                current = null;
                clearLists();
            } else if (state != 1) {
                if (state == 4) {
                    clearLists();
                } else {
                    // A search that ends without reaching the goal is still handed to completed,
                    // marked with status 1, so the caller gets an answer either way.
                    if (current != null) {
                        current.status = 1;
                        completed.addElement(current);
                        current = null;
                        clearLists();
                    }
                }
            }
        }
    }

    public unnamed.MoveRequest takeCompleted(Object target) {
        unnamed.MoveRequest request;

        for (int i = completed.size() - 1; i >= 0; i--) {
            try {
                request = (unnamed.MoveRequest) completed.elementAt(i);
            } catch (Exception e) {
                return null;
            }
            if (request.target.equals(target)) {
                completed.removeElement(request);
                return request;
            }
        }
        return null;
    }

    /**
     * The node goes before the first element whose cost is at least its own, so it sits ahead of
     * equal costs: inserting 5 into costs [2,5,5,9] puts it at index 1.
     */
    public void insertSorted(Vector v, unnamed.PathNode node) {
        unnamed.PathNode test;
        int i = 0;
        int mx = v.size();
        while (i < mx) {
            test = (unnamed.PathNode) v.elementAt(i);
            if (test.cost >= node.cost) {
                v.insertElementAt(node, i);
                return;
            }
            i++;
        }
        v.addElement(node);
    }

    public unnamed.PathNode pollFirst(Vector v) {
        if (v.size() == 0) return null;
        unnamed.PathNode first = (unnamed.PathNode) v.elementAt(0);
        v.removeElementAt(0);
        return first;
    }

    private unnamed.PathNode findSameCell(Vector internal, unnamed.PathNode node) {
        unnamed.PathNode walker;

        for (int i = internal.size() - 1; i >= 0; i--) {
            walker = (unnamed.PathNode) internal.elementAt(i);
            if (walker.cellX == node.cellX && walker.cellY == node.cellY) {
                return walker;
            }
        }
        return null;
    }

}
