/*
 * Holds a named list of ClassView objects. getView returns the stored view for a class name after
 * refreshing it, or creates and stores a new one. The shared flag becomes each new view's
 * showSelected, so it decides whether a newly seen class starts with its fields shown or hidden.
 * resetViews invalidates every view so each reloads on its next access.
 */
package com.fenvedex.client.settings.views;

import com.fenvedex.meta.UserClassMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * @exclude
 */
public final class ViewSet implements Serializable {

    private String name;
    private boolean shared;
	private ArrayList views;


    public ViewSet(String name, boolean shared) {
        this.name = name;
        this.shared = shared;
        views = new ArrayList();
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getName() {
        return name;
    }

    int getViewCount() {
        return views.size();
	}

	public String[] getViewNames() {
		String[] list = new String[views.size()];
		for (int i = views.size(); i-- > 0;) {
			list[i] = views.get(i).toString();
		}
		return list;
	}

	public ClassView getView(UserClassMeta classMeta) {
		ClassView classView = findView(classMeta.getClassName2());
		return classView != null ? classView : createView(classMeta);
	}

    /**
     * Searches from the end, so if a name appears twice the view added last is returned. A found
     * view is refreshed before it is returned.
     */
    private ClassView findView(String className) {
		for (int i = views.size(); i-- > 0;) {
			ClassView classView = (ClassView) views.get(i);
			if (className.equals(classView.getClassName())) {
				classView.refresh();
				return classView;
			}
		}
		return null;
	}

	public ClassView createView(UserClassMeta classMeta) {
		ClassView classView = new ClassView(classMeta, shared);
		views.add(classView);
		return classView;
    }

	public void resetViews() {
		for (Iterator i = views.iterator(); i.hasNext();) {
			ClassView classView = (ClassView) i.next();
			classView.invalidate();
		}
	}

    public String toString() {
        return name;
    }

}
