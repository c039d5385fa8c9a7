// Stand-in for the materialscrollbar library (not served here): an adapter that names the
// character its TouchScrollBar's indicator shows for a list position.
package com.turingtechnologies.materialscrollbar;

public interface INameableAdapter {

    Character getCharacterForElement(int position);
}
