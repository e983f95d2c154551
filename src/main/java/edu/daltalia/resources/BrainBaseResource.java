package edu.daltalia.resources;

import com.db4o.ObjectContainer;

import edu.daltalia.brainbox.BrainApplication;

import org.restlet.resource.ServerResource;

/**
 * Base Methods and Attributes for all Resources in this Project.
 *
 */
public abstract class BrainBaseResource extends ServerResource {
	
	public ObjectContainer getContainer() {
		return ((BrainApplication)getApplication()).getContainer();
	}
	
}
