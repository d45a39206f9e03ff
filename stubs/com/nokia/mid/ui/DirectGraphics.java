// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. The game only keeps a
// field of this type, so the interface has no members.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
