package com.oblavel.codebeamer.persistence.dto.base;

import java.io.Serializable;

/**
 * Base class of the data transfer objects whose properties {@link com.oblavel.codebeamer.controller.support.ResponseViewHandler}
 * renders through the views of ResponseView.properties.
 */
public abstract class BaseDto implements Serializable {

	private static final long serialVersionUID = 1L;
}
