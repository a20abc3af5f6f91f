package com.evlazo.models.user;

import com.evlazo.models.Image;

/**
 * One picture of a user or professor; type is the size name (see ImageSize) or a dpi name.
 */
public class UserImage extends Image {

    private static final long serialVersionUID = 1L;
}
