/*
 * Declares an empty package-private class with no members.
 */
package com.ralvidor.proteus;

class PlaceholderMarker {
    
}
