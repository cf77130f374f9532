/*
 * Turns a heading in degrees into a resource id from R: either a direction-name string or a
 * vehicle-marker drawable. Both methods use the same eight 45-degree sectors.
 * getDirectionIconForType first picks an icon family from the type code and then the sector within
 * that family. Two type codes get one fixed drawable whatever the heading.
 */
package com.fw.gps.util;

import com.fw.gps.lhyk.R;

/**
 * Helper for providing correspondent direction icon base on direction
 *
 */
public abstract class DirectionIconHelper {
  /**
   * Maps a heading in degrees to one of eight direction names (string ids, shown as the course
   * label), each covering a 45-degree sector centred on a compass point. Because direction is an
   * int, the half-degree bounds act as whole numbers: 0–22 is north, 23–67 north-east, 68–112
   * east, and so on up to 293–337 north-west.
   */
  public static int getDirectionIcon(int direction){
    // Every branch below assigns a value, so the initial 0 is never returned.
    int iconId = 0;
    // Anything above 337 maps to north, including 360 and larger values such as 400. Negative
    // values match no range and fall through to the north-west else branch.
    if ((direction >= 0 && direction <= 22.5) || (direction > 337.5)) {
      iconId = R.string.direction_north;
    } else if ((direction > 22.5 && direction <= 67.5)) {
      iconId = R.string.direction_northeast;
    } else if ((direction > 67.5 && direction <= 112.5)) {
      iconId = R.string.direction_east;

    } else if ((direction > 112.5 && direction <= 157.5)) {
      iconId = R.string.direction_southeast;
    } else if ((direction > 157.5 && direction <= 202.5)) {
      iconId = R.string.direction_south;
    } else if ((direction > 202.5 && direction <= 247.5)) {
      iconId = R.string.direction_southwest;
    } else if ((direction > 247.5 & direction <= 292.5)) {
      iconId = R.string.direction_west;
    } else {
      iconId = R.string.direction_northwest;
    }
    return iconId;
  }
  /**
   * Types 0, 3 and 4 use the car drawables, 1 the motorcycle, 10 the bicycle, 11 and 31 one fixed
   * drawable each, and any other type the person drawables. For example, direction 100 with type 1
   * passes 100 > 67.5 and 100 <= 112.5, which gives motorcycle_gray_right.
   */
  public static int getDirectionIconForType(int direction,int type) {
  int iconId = 0;
	  if (type==3||type==0||type==4){
		  //汽車
      if ((direction >= 0 && direction <= 22.5) || (direction > 337.5)) {
        // These are the same sector tests as in getDirectionIcon, so a heading named east there
        // picks the right-facing icon here; 350 and 10 both give the up icon.
        iconId = R.drawable.car_gray_up;
      } else if ((direction > 22.5 && direction <= 67.5)) {
        iconId = R.drawable.car_gray_right_top;
      } else if ((direction > 67.5 && direction <= 112.5)) {
        iconId = R.drawable.car_gray_right;

      } else if ((direction > 112.5 && direction <= 157.5)) {
        iconId = R.drawable.car_gray_right_bottom;
      } else if ((direction > 157.5 && direction <= 202.5)) {
        iconId = R.drawable.car_gray_down;
      } else if ((direction > 202.5 && direction <= 247.5)) {
        iconId = R.drawable.car_gray_left_bottom;
      } else if ((direction > 247.5 & direction <= 292.5)) {
        // & evaluates both comparisons instead of stopping early, but for these plain comparisons
        // the result equals that of &&.
        iconId = R.drawable.car_gray_left;
      } else {
        iconId = R.drawable.car_gray_left_top;
      }
    } else if (type == 1) {
      if ((direction >= 0 && direction <= 22.5) || (direction > 337.5)) {
        iconId = R.drawable.motorcycle_gray_up;
      } else if ((direction > 22.5 && direction <= 67.5)) {
        iconId = R.drawable.motorcycle_gray_right_top;
      } else if ((direction > 67.5 && direction <= 112.5)) {
        iconId = R.drawable.motorcycle_gray_right;

      } else if ((direction > 112.5 && direction <= 157.5)) {
        iconId = R.drawable.motorcycle_gray_right_bottom;
      } else if ((direction > 157.5 && direction <= 202.5)) {
        iconId = R.drawable.motorcycle_gray_down;
      } else if ((direction > 202.5 && direction <= 247.5)) {
        iconId = R.drawable.motorcycle_gray_left_bottom;
      } else if ((direction > 247.5 & direction <= 292.5)) {
        iconId = R.drawable.motorcycle_gray_left;
      } else {
        iconId = R.drawable.motorcycle_gray_left_top;
      }
    } else if (type == 10) {
      if ((direction >= 0 && direction <= 22.5) || (direction > 337.5)) {
        iconId = R.drawable.bicycle_gray_up;
      } else if ((direction > 22.5 && direction <= 67.5)) {
        iconId = R.drawable.bicycle_gray_right_top;
      } else if ((direction > 67.5 && direction <= 112.5)) {
        iconId = R.drawable.bicycle_gray_right;

      } else if ((direction > 112.5 && direction <= 157.5)) {
        iconId = R.drawable.bicycle_gray_right_bottom;
      } else if ((direction > 157.5 && direction <= 202.5)) {
        iconId = R.drawable.bicycle_gray_down;
      } else if ((direction > 202.5 && direction <= 247.5)) {
        iconId = R.drawable.bicycle_gray_left_bottom;
      } else if ((direction > 247.5 & direction <= 292.5)) {
        iconId = R.drawable.bicycle_gray_left;
      } else {
        iconId = R.drawable.bicycle_gray_left_top;
      }
    } else if (type == 11) {
      // The heading is ignored for this type and the next one, so these markers never change with
      // direction.
      iconId = R.drawable.aircraft_red;
    } else if (type == 31) {
      iconId = R.drawable.electromobile_red;
    } else {
      // Unknown and negative type codes end up here and get the person icons.
      if ((direction >= 0 && direction <= 22.5) || (direction > 337.5)) {
        iconId = R.drawable.person_gray_up;
      } else if ((direction > 22.5 && direction <= 67.5)) {
        iconId = R.drawable.person_gray_right_top;
      } else if ((direction > 67.5 && direction <= 112.5)) {
        iconId = R.drawable.person_gray_right;

      } else if ((direction > 112.5 && direction <= 157.5)) {
        iconId = R.drawable.person_gray_right_bottom;
      } else if ((direction > 157.5 && direction <= 202.5)) {
        iconId = R.drawable.person_gray_down;
      } else if ((direction > 202.5 && direction <= 247.5)) {
        iconId = R.drawable.person_gray_left_bottom;
      } else if ((direction > 247.5 & direction <= 292.5)) {
        iconId = R.drawable.person_gray_left;
      } else {
        // Negative headings match no range and also end here, as in getDirectionIcon.
        iconId = R.drawable.person_gray_left_top;
      }
    }

    return iconId;
  }
}
