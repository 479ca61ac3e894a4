package com.vallavio.android.flashcards;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vallavio.android.flashcardminienusanimal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "English_AnimalSounds_MiniMiniversion";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.1";
  // Fields from product flavor: English_AnimalSounds_Mini
  public static final String FLAVOR_product = "English_AnimalSounds_Mini";
  // Fields from product flavor: miniversion
  public static final String FLAVOR_mode = "miniversion";
  // Fields from build type: release
  public static final boolean OPEN_ALL = false;
}
