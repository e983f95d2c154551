/*
 * Runs the home-automation REST server as a Restlet Application. It opens an embedded db4o file on
 * start, routes sensor, power strip, trigger and form requests to resource classes, and closes the
 * file on stop. Resources reach the database through the lookup and save methods here, and the
 * save methods are synchronized and commit after each store. Storing a sensor with a changed value
 * scans the stored triggers and fires each one that is bound to that sensor and accepts the new
 * value. startServer wraps the application in an HTTP Component, and main adds a shutdown hook
 * that stops it.
 */
package edu.daltalia.brainbox;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;

import edu.daltalia.brainbox.outputs.Powersocket;
import edu.daltalia.inputs.Sensor;
import edu.daltalia.resources.FormConfigPowersocket;
import edu.daltalia.resources.PowersocketResource;
import edu.daltalia.resources.SensorResource;
import edu.daltalia.resources.TriggerEventResource;
import edu.daltalia.triggers.BaseTrigger;

import java.util.List;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Restlet;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;

/**
 * Die Anwendung: haelt die db4o-Datenbank, verteilt die Requests auf die Ressourcen
 * und prueft bei jedem neuen Sensorwert die Trigger.
 * 
 * Einstellungen (System-Properties): brain.port (8182), brain.db (brainbox.db4o),
 * boxcar.url und boxcar.token (siehe AktorBoxcarAPI).
 */
public class BrainApplication extends Application {

	/**
	 * Null until start opens the db file, and null again after stop; every lookup and save here
	 * assumes start has run.
	 */
	private ObjectContainer container;

	public ObjectContainer getContainer() {
		return container;
	}

	@Override
	public synchronized void start() throws Exception {
		// The file is opened before super.start(), so the container is set by the time the
		// application counts as started. brain.db is read on each start, so a property set before
		// startServer chooses the file.
		EmbeddedConfiguration config = Db4oEmbedded.newConfiguration();
		// History, Schaltzustaende und Aktionslisten bei jedem Update ganz speichern
		config.common().objectClass(Sensor.class).cascadeOnUpdate(true);
		config.common().objectClass(Powersocket.class).cascadeOnUpdate(true);
		config.common().objectClass(BaseTrigger.class).cascadeOnUpdate(true);
		String dbfile = System.getProperty("brain.db", "brainbox.db4o");
		this.container = Db4oEmbedded.openFile(config, dbfile);
		System.out.println("Opened db4o file " + dbfile);
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception {
		// The application stops before the file closes, and the null check makes a second stop do
		// nothing.
		super.stop();
		if (this.container != null) {
			this.container.close();
			this.container = null;
			System.out.println("Closed db4o file");
		}
	}

	@Override
	public Restlet createInboundRoot() {
		// Each resource class is attached to both the list path and a path with an id variable, so
		// one class serves both.
		Router router = new Router(getContext());
		router.attach("/sensors", SensorResource.class);
		router.attach("/sensors/{sensorid}", SensorResource.class);
		router.attach("/powersockets", PowersocketResource.class);
		router.attach("/powersockets/{powerid}", PowersocketResource.class);
		router.attach("/triggers", TriggerEventResource.class);
		router.attach("/triggers/{triggerid}", TriggerEventResource.class);
		router.attach("/config/powersocket", FormConfigPowersocket.class);
		return router;
	}

	private <T> T findFirst(T example) {
		// This is a db4o query by example: only the fields set on the example narrow the match,
		// and when there are several hits the first one is returned.
		List<T> found = this.container.queryByExample(example);
		return found.isEmpty() ? null : found.get(0);
	}

	public Sensor getSensorById(String sensorid) {
		return sensorid == null ? null : findFirst(new Sensor(sensorid));
	}

	public Powersocket getPowersocketById(String powerid) {
		return powerid == null ? null : findFirst(new Powersocket(powerid, null, null));
	}

	public BaseTrigger getTriggerById(String triggerid) {
		return triggerid == null ? null : findFirst(new BaseTrigger(triggerid));
	}

	/**
	 * Speichert den Sensor; bei einem neuen Wert werden die Trigger des Sensors geprueft und ggf. ausgeloest.
	 */
	public synchronized void saveSensor(Sensor sensor, Boolean valueChanged) {
		// The reading is committed before any trigger runs, so it stays stored even if an action
		// throws.
		this.container.store(sensor);
		this.container.commit();
		if (valueChanged) {
			// All stored triggers are loaded and then filtered here by sensor id. Triggers without
			// a sensor are skipped.
			List<BaseTrigger> triggers = this.container.queryByExample(new BaseTrigger(null));
			for (BaseTrigger trigger : triggers) {
				if (trigger.getSensor() != null && sensor.getId().equals(trigger.getSensor().getId())
						&& trigger.shouldFire(sensor.getValue())) {
					trigger.fireAction();
				}
			}
		}
	}

	/**
	 * Speichert die Steckdosenleiste; ist die ID schon bekannt, werden deren Daten ersetzt.
	 */
	public synchronized void putPowersocket(Powersocket powersocket) {
		// When the id is already known, the new data is copied onto the stored object and that
		// object is stored again. db4o then updates it instead of adding a second strip with the
		// same id. The ip and password are always overwritten; the comment only when one is given.
		Powersocket known = getPowersocketById(powersocket.getPowerid());
		// When the caller already holds the stored instance, nothing is copied and storing it
		// updates it directly.
		if (known != null && known != powersocket) {
			known.setIp(powersocket.getIp());
			known.setPassword(powersocket.getPassword());
			if (powersocket.getComment() != null) {
				known.setComment(powersocket.getComment());
			}
			powersocket = known;
		}
		this.container.store(powersocket);
		this.container.commit();
	}

	public synchronized void saveTrigger(BaseTrigger trigger) {
		this.container.store(trigger);
		this.container.commit();
	}

	/**
	 * Startet einen HTTP-Server auf dem Port mit der BrainApplication.
	 */
	public static Component startServer(int port) throws Exception {
		Component component = new Component();
		component.getServers().add(Protocol.HTTP, port);
		component.getDefaultHost().attach(new BrainApplication());
		component.start();
		return component;
	}

	public static void main(String[] args) throws Exception {
		// The port comes from brain.port, or 8182 if that is unset. The hook stops the component,
		// which stops the application and so closes the db file.
		Component component = startServer(Integer.getInteger("brain.port", 8182));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				component.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
	}
}
