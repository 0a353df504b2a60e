/*
 * Maps names of raw resources to int identifiers, which Android calls such as
 * Resources.openRawResource take to open the file. The constants are static but not final, so each
 * use reads the field at run time instead of compiling a copy of the value into the caller. Every
 * value shares the upper half 0x7f11 and differs only in its low 16 bits.
 */
package com.bridarex.time_diary;

public final class R$raw {
  /**
   * For each prefix that has both a net and a reset entry, the reset ID is one above the net ID,
   * e.g. 0x7f110000 and 0x7f110001.
   */
  public static int baby2_connect_net = 0x7f110000;

  public static int baby2_connect_reset = 0x7f110001;

  public static int baby3_tencent_connect_net = 0x7f110002;

  public static int baby3_tencent_connect_reset = 0x7f110003;

  public static int baby4_connect_net = 0x7f110004;

  public static int baby4_connect_reset = 0x7f110005;

  public static int baby_connect_net = 0x7f110006;

  public static int baby_connect_reset = 0x7f110007;

  public static int babypro_connect_net = 0x7f110008;

  public static int babypro_connect_reset = 0x7f110009;

  public static int beep = 0x7f11000a;

  public static int chair_connect_net = 0x7f11000b;

  public static int chair_connect_reset = 0x7f11000c;

  public static int default_fragment_shader = 0x7f11000d;

  public static int default_vertex_shader = 0x7f11000e;

  public static int filter_fragment_shader = 0x7f11000f;

  public static int filter_vertex_shader = 0x7f110010;

  /**
   * IDs follow name order, not the number, so music_10s (0x7f110012) sits below music_1s
   * (0x7f110015).
   */
  public static int music_10s = 0x7f110012;

  public static int music_11s = 0x7f110013;

  public static int music_12s = 0x7f110014;

  public static int music_1s = 0x7f110015;

  public static int music_2s = 0x7f110016;

  public static int music_3s = 0x7f110017;

  public static int music_4s = 0x7f110018;

  public static int music_5s = 0x7f110019;

  public static int music_6s = 0x7f11001a;

  public static int music_7s = 0x7f11001b;

  public static int music_8s = 0x7f11001c;

  public static int music_9s = 0x7f11001d;

  public static int novioce = 0x7f110020;

  public static int pag_fragment_shader = 0x7f110021;

  public static int pag_vertex_shader = 0x7f110022;

  public static int screen_connect_net = 0x7f110024;

  public static int simple_fragment_shader = 0x7f110025;

  public static int simple_vertex_shader = 0x7f110026;

  public static int video_fbo_fragment_shader = 0x7f110027;

  public static int video_fbo_vertex_shader = 0x7f110028;

  public static int video_mediacodec_fragment_shader = 0x7f110029;

  public static int video_mediacodec_vertex_shader = 0x7f11002a;

  public static int video_screen_fragment_shader = 0x7f11002b;

  public static int video_screen_vertex_shader = 0x7f11002c;

  /**
   * The private constructor blocks instantiation, so only the static fields are used.
   */
  private R$raw() {}
}
