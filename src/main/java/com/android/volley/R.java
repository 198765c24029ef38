package com.android.volley;

public final class R {
  private R() {
  }

  public static final class color {
      public static final int photo_crop_dim_color = 0x7f0600da;
      public static final int solid_black = 0x7f0600f3;
      public static final int photo_crop_highlight_color = 0x7f0600db;
    private color() {
    }
  }

    public static final class dimen {
        public static final int photo_crop_stroke_width = 0x7f070158;
        public static final int photo_preview_size = 0x7f07015a;
        public static final int photo_crop_width = 0x7f070159;

        private dimen() {
        }
    }

  public static final class string {
    public static final int auth_failed = 0x7f110022;
    public static final int generic_error = 0x7f110070;
    public static final int generic_server_down = 0x7f110071;
    public static final int generic_server_timeout = 0x7f110072;
    public static final int no_internet = 0x7f1100a9;
    public static final int no_network_connection = 0x7f1100aa;
    public static final int parsing_failed = 0x7f1100ab;

    private string() {
    }
  }
}
