// Stand-in for the swipe-menu list library (com.baoyz.swipemenulistview, which no registry here
// serves): a swipe on a row shows the menu that the creator builds for it; see README.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
