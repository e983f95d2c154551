/*
 * Registers power strips through a web form: the GET handler returns an HTML form and the POST
 * handler reads the submitted fields and stores a new Powersocket through the application. The
 * field names written into the form (power_id, power_ip, power_pw, power_comment) must match the
 * names read in insertPowersocket, or every submission is rejected as incomplete.
 */
package edu.daltalia.resources;

import edu.daltalia.brainbox.BrainApplication;
import edu.daltalia.brainbox.outputs.Powersocket;

import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;

/**
 * Powersockets hinzufügen über ein Webformular.
 */

public class FormConfigPowersocket extends BrainBaseResource {
	
	/**
	 * The form has no action attribute, so the browser posts back to this same resource URL, where
	 * insertPowersocket handles it.
	 */
	@Get
	public Representation printForm(Representation entity) throws ResourceException {
		Representation result = null;
		
    	StringBuilder sb = new StringBuilder();
    	sb.append("<html>\n");
    	sb.append("<body>\n");
    	sb.append("<form method=\"post\"><br/>\n");
    	sb.append("Powerid: <input name=\"power_id\" type=\"text\"/><br/>\n");
    	sb.append("IP: <input name=\"power_ip\" type=\"text\"/><br/>\n");
    	sb.append("Password: <input name=\"power_pw\" type=\"password\"/><br/>\n");
    	sb.append("Comment: <textarea name=\"power_comment\" cols=\"140\" rows=\"5\"></textarea><br/>\n");
    	sb.append("<input type=\"submit\"/>\n");
    	sb.append("</form>\n");
    	sb.append("</html>");
    	
    	result = new StringRepresentation(sb, MediaType.TEXT_HTML);
	
		return result;
	}
		
    /**
     * Legt aus den Formularfeldern eine neue Powersocket an und speichert sie.
     */
    @Post
    public Representation insertPowersocket(Representation entity) throws ResourceException {
        // Missing id, IP or password gives 400 Bad Request; a field submitted empty is an empty
        // string, not null, so it passes this check. The comment is optional.
        Representation result = null;
        System.out.println("POST NEW POWERSOCKET");
        Form form = new Form(entity);
        String powerid = form.getFirstValue("power_id");
        String powerip = form.getFirstValue("power_ip");
        String powerpw = form.getFirstValue("power_pw");
        String powercomment = form.getFirstValue("power_comment");
        if (powerid == null || powerip == null || powerpw == null) {
        	setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        	result = new StringRepresentation("Failure. ID, IP and Password are required!", MediaType.TEXT_PLAIN);
        } else {
        	// Creating the object does not contact the device; states are only read later by the
        	// Powersocket's network calls.
        	Powersocket newPowersocket = new Powersocket(powerid, powerip, powerpw);
            if (powercomment != null) {
            	newPowersocket.setComment(powercomment);
            }
            ((BrainApplication)getApplication()).putPowersocket(newPowersocket);
            // Successfully created
            setStatus(Status.SUCCESS_CREATED);
            Representation repCreated = new StringRepresentation("OK: "+powerid, MediaType.TEXT_PLAIN);
            // The Location reference is set to the URL that received the POST.
            repCreated.setLocationRef(this.getRequest().getResourceRef().getIdentifier());
	        result = repCreated;
        }
        return result;
    }
}
