package androidx.recyclerview;

public final class R {

   private R() {}

   public static final class attr {
      public static int fastScrollEnabled = 2130968725;
      public static int fastScrollHorizontalThumbDrawable = 2130968726;
      public static int fastScrollHorizontalTrackDrawable = 2130968727;
      public static int fastScrollVerticalThumbDrawable = 2130968728;
      public static int fastScrollVerticalTrackDrawable = 2130968729;
      public static int layoutManager = 2130968770;
      public static int recyclerViewStyle = 2130968826;
      public static int reverseLayout = 2130968832;
      public static int spanCount = 2130968864;
      public static int stackFromEnd = 2130968870;

      private attr() {}
   }

   public static final class dimen {
      public static int fastscroll_default_thickness = 2131165314;
      public static int fastscroll_margin = 2131165315;
      public static int fastscroll_minimum_range = 2131165316;
      public static int item_touch_helper_max_drag_scroll_per_frame = 2131165324;
      public static int item_touch_helper_swipe_escape_max_velocity = 2131165325;
      public static int item_touch_helper_swipe_escape_velocity = 2131165326;

      private dimen() {}
   }

   public static final class id {
      public static int item_touch_helper_previous_elevation = 2131361955;

      private id() {}
   }

   public static final class styleable {
      public static int[] RecyclerView;
      public static int RecyclerView_android_clipToPadding;
      public static int RecyclerView_android_descendantFocusability;
      public static int RecyclerView_android_orientation;
      public static int RecyclerView_fastScrollEnabled;
      public static int RecyclerView_fastScrollHorizontalThumbDrawable;
      public static int RecyclerView_fastScrollHorizontalTrackDrawable;
      public static int RecyclerView_fastScrollVerticalThumbDrawable;
      public static int RecyclerView_fastScrollVerticalTrackDrawable;
      public static int RecyclerView_layoutManager;
      public static int RecyclerView_reverseLayout;
      public static int RecyclerView_spanCount;
      public static int RecyclerView_stackFromEnd;

      private styleable() {}

      static {
         RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968770, 2130968832, 2130968864, 2130968870};
         RecyclerView_android_orientation = 0;
         RecyclerView_android_clipToPadding = 1;
         RecyclerView_android_descendantFocusability = 2;
         RecyclerView_fastScrollEnabled = 3;
         RecyclerView_fastScrollHorizontalThumbDrawable = 4;
         RecyclerView_fastScrollHorizontalTrackDrawable = 5;
         RecyclerView_fastScrollVerticalThumbDrawable = 6;
         RecyclerView_fastScrollVerticalTrackDrawable = 7;
         RecyclerView_layoutManager = 8;
         RecyclerView_reverseLayout = 9;
         RecyclerView_spanCount = 10;
         RecyclerView_stackFromEnd = 11;
      }
   }
}
