/*
 * Holds one optional Boolean contacts setting, with value-based equality, hashing and a readable
 * text form.
 */
package com.quaroro.acisionsdk.contacts;

public class ContactsUserConfiguration {
  /**
   * Has three states, null, true and false, and null stays distinct from false in equals and
   * hashCode.
   */
  private Boolean allowDefault = null;

  public ContactsUserConfiguration() {
    allowDefault = null;
  }

  public Boolean getAllowDefault() {
    return allowDefault;
  }

  public void setAllowDefault(Boolean allowDefault) {
    this.allowDefault = allowDefault;
  }

  @Override
  public String toString() {
    return String.format("ContactsUserConfiguration [allowDefault=%s]", allowDefault);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int ret = 0;
    // Null gives 31; a set value gives 31 plus Boolean's hash, e.g. 31 + 1231 = 1262 for true.
    ret = prime + ((allowDefault == null) ? 0 : allowDefault.hashCode());
    return ret;
  }

  @Override
  public boolean equals(Object obj) {
    boolean ret = true;
    if (this == obj)
      ret = true;
    else if (obj == null)
      ret = false;
    else if (getClass() != obj.getClass())
      ret = false;
    else {
      ContactsUserConfiguration other = (ContactsUserConfiguration) obj;
      // Two null values count as equal, but null never equals a set value.
      if (allowDefault == null) {
        if (other.allowDefault != null)
          ret = false;
      } else if (!allowDefault.equals(other.allowDefault))
        ret = false;
    }
    return ret;
  }
}
