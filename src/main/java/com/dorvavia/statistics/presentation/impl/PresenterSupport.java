/*
 * Builds a Presenter from a class name by reflection and hooks it to an analyzer context: the
 * class is loaded, its no-argument constructor called and the instance cast, and only a
 * successfully built Presenter is then given the context, the context's manager and the context's
 * configuration.
 */
package com.dorvavia.statistics.presentation.impl;

import com.dorvavia.statistics.Presenter;
import com.dorvavia.statistics.server.ServerAnalyzerContext;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PresenterSupport {
    protected final static String CLASS = PresenterSupport.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Needs a public no-argument constructor. Returns null, logging the cause, when the class
     * cannot be loaded or built. Throws ClassCastException when it is not a Presenter.
     */
    public static Presenter createPresenter(String presenterClassName, ServerAnalyzerContext context) {
	Presenter presenter = null;
	try {
	    Class presenterClass = Class.forName(presenterClassName);
	    Object uncasted =  
		presenterClass.getConstructor().newInstance();
	    try {
		// A failed cast is rethrown with the class named in the message; no handler below catches
		// it, so it reaches the caller without being logged.
		presenter = (Presenter)uncasted;
	    } catch (ClassCastException e) {
		throw new ClassCastException(presenterClass + " is not a subclass of Presenter");
	    }
	} catch (InvocationTargetException e) {
	    // The constructor's own exception is logged here, not the reflective wrapper around it.
	    logger.logp(Level.WARNING, CLASS, "createPresenter", presenterClassName, e.getCause());
	} catch (ClassNotFoundException e) {
	    logger.logp(Level.WARNING, CLASS, "createPresenter", presenterClassName, e);
	} catch (IllegalAccessException e) {
	    logger.logp(Level.WARNING, CLASS, "createPresenter", presenterClassName, e);
	} catch (NoSuchMethodException e) {
	    logger.logp(Level.WARNING, CLASS, "createPresenter", presenterClassName, e);
	} catch (InstantiationException e) {
	    logger.logp(Level.WARNING, CLASS, "createPresenter", presenterClassName, e);
	}
	if (presenter != null) {
	    // Context and manager are set before configure, so configure runs with both already in
	    // place.
	    presenter.setAnalyzerContext(context);
	    presenter.setManager(context.getManager());
	    presenter.configure(context.getConfiguration());
	}
	return presenter;
    }
}
