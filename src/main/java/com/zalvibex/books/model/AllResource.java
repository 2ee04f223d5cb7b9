package com.zalvibex.books.model;

import java.util.List;

/**
 * The resource list of a result: chapters of a course, or resources of a chapter.
 */
public class AllResource {

    private List<Resource> resource;

    public List<Resource> getResource() {
        return resource;
    }

    public void setResource(List<Resource> resource) {
        this.resource = resource;
    }
}
