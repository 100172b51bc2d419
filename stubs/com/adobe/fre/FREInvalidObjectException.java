// Stands in for the AIR runtime's Java API, which can't run here: written from this project's calls.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
}
