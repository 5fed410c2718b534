/*
 * Holds one entry of a revolver selector: a sub-mode, its display label and its index, all set
 * once in the constructor.
 */
package com.syvolin.fly360.adapters;

import com.syvolin.fly360.fragments.FlyLiveViewFragment;

public class RevolverItem {
  private int index;
  /**
   * Nothing reassigns this field, so getType always returns MODE.
   */
  private Type type = Type.MODE;
  private String label;
  private FlyLiveViewFragment.SubMode subMode;

  public RevolverItem(FlyLiveViewFragment.SubMode subMode, String label, int index) {
    this.index = index;
    this.label = label;
    this.subMode = subMode;
  }


  public int getIndex() {
    return index;
  }

  public Type getType() {
    return type;
  }

  public String getLabel() {
    return label;
  }

  public FlyLiveViewFragment.SubMode getSubMode() {
    return subMode;
  }

  public enum Type {
    COMMAND,
    MODE
  }
}
