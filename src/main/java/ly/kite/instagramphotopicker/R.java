package ly.kite.instagramphotopicker;

public final class R
  {
  public static final class attr
    {
    public static final int layoutManager = 0x7f03011c;
    public static final int reverseLayout = 0x7f0301c0;
    public static final int spanCount = 0x7f0301dc;
    public static final int stackFromEnd = 0x7f0301e2;
    }


  public static final class color
    {
    public static final int ip_action_bar_colour  = 0x7f05009e;
    public static final int ip_label_background_colour = 0x7f05009f;
    public static final int ip_label_text_colour = 0x7f0500a0;
    }


  public static final class dimen
    {
    public static final int ip_check_margin                            = 0x7f0600ed;
    public static final int ip_image_default_resize_height             = 0x7f0600ee;
    public static final int ip_image_default_resize_width              = 0x7f0600ef;
    public static final int ip_item_margin                             = 0x7f0600f0;
    public static final int ip_label_padding                           = 0x7f0600f1;
    public static final int ip_label_text_size                         = 0x7f0600f2;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0600f3;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0600f4;
    public static final int item_touch_helper_swipe_escape_velocity    = 0x7f0600f5;
    }


  public static final class drawable
    {
    public static final int checkbox_off             = 0x7f070066;
    public static final int checkbox_on              = 0x7f070067;
    public static final int ic_exit_to_app_black     = 0x7f0700e1;
    public static final int ip_icon_back             = 0x7f070113;
    public static final int ip_icon_check_off        = 0x7f070114;
    public static final int ip_icon_check_on         = 0x7f070115;
    public static final int ip_icon_done             = 0x7f070116;
    }


  public static final class id
    {
    public static final int image_picker_grid_view          = 0x7f080128;
    public static final int item_done                       = 0x7f080135;
    public static final int item_logout                     = 0x7f080136;
    public static final int item_touch_helper_previous_elevation = 0x7f080137;
    public static final int photo_grid_check_image_view     = 0x7f0801ae;
    public static final int photo_grid_image_view           = 0x7f0801af;
    public static final int photo_grid_item_view            = 0x7f0801b0;
    public static final int photo_grid_label_text_view      = 0x7f0801b1;
    public static final int progress_spinner                = 0x7f0801ca;
    public static final int webview                         = 0x7f080270;
    }


  public static final class layout
    {
    public static final int ip_grid_item      = 0x7f0a0066;
    public static final int ip_screen_grid    = 0x7f0a0067;
    public static final int screen_instagram_login = 0x7f0a00bd;
    }


  public static final class integer
    {
    public static final int ip_grid_columns = 0x7f090014;
    }


  public static final class menu
    {
    public static final int action_bar_menu = 0x7f0b0000;
    public static final int ip_menu         = 0x7f0b000a;
    }


  public static final class string
    {
    public static final int button_text_cancel                = 0x7f0f00b8;
    public static final int button_text_retry                 = 0x7f0f00bb;
    public static final int instagram_alert_dialog_message    = 0x7f0f0134;
    public static final int instagram_alert_dialog_title      = 0x7f0f0135;
    public static final int instagram_error_message           = 0x7f0f0136;
    public static final int instagram_error_title             = 0x7f0f0137;
    public static final int title_instagram_login             = 0x7f0f01c5;
    public static final int title_instagram_photo_picker      = 0x7f0f01c6;
    }


  public static final class style
    {
    public static final int Theme_ImagePicker     = 0x7f100152;
    public static final int Theme_ImagePicker_ActionBar = 0x7f100153;
    public static final int Theme_InstagramPhotoPicker = 0x7f100154;
    }


  /**
   * Attributes that can be used with a RecyclerView.
   */
  public static final class styleable
    {
    /**
      <p>This symbol is the offset where the {@link android.R.attr#orientation}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_android_orientation = 0;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_android_descendantFocusability = 1;
    /**
      <p>This symbol is the offset where the {@code fastScrollEnabled}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_fastScrollEnabled = 2;
    /**
      <p>This symbol is the offset where the {@code fastScrollHorizontalThumbDrawable}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
    /**
      <p>This symbol is the offset where the {@code fastScrollHorizontalTrackDrawable}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
    /**
     * <p>This symbol is the offset where the 
     * {@code fastScrollVerticalThumbDrawable}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
    /**
      <p>This symbol is the offset where the {@code fastScrollVerticalTrackDrawable}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
    /**
      <p>This symbol is the offset where the {@code layoutManager}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_layoutManager = 7;
    /**
      <p>This symbol is the offset where the {@code reverseLayout}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_reverseLayout = 8;
    /**
      <p>This symbol is the offset where the {@code spanCount}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_spanCount = 9;
    /**
      <p>This symbol is the offset where the {@code stackFromEnd}
      attribute's value can be found in the {@link #RecyclerView} array.
    */
    public static final int RecyclerView_stackFromEnd = 10;

    public static final int[]  RecyclerView =
      {
      0x010100c4, 0x010100f1, 0x7f0300de, 0x7f0300df,
      0x7f0300e0, 0x7f0300e1, 0x7f0300e2, 0x7f03011c,
      0x7f0301c0, 0x7f0301dc, 0x7f0301e2
      };
    }
  }
