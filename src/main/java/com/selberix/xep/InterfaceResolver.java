package com.selberix.xep;

/**
 * Implemented by the library's caller and set on an EventPersister: names the class that
 * implements an interface.
 */
public interface InterfaceResolver {

    Class getImplementationClass(Class parent, String fieldName, Class itf);
}
