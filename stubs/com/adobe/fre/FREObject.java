// Stands in for the AIR runtime's Java API, which can't run here: written from this project's calls.
package com.adobe.fre;

/**
 * Holds one ActionScript value passed between the host and a function.
 */
public class FREObject {

	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	/**
	 * Never throws FREWrongThreadException here, unlike AIR, which throws it off the thread
	 * running the function call.
	 */
	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return as(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException {
		return as(Integer.class);
	}

	public boolean getAsBool() throws FRETypeMismatchException {
		return as(Boolean.class);
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException {
		if (!type.isInstance(value)) {
			throw new FRETypeMismatchException();
		}
		return type.cast(value);
	}
}
