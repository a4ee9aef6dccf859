// Stand-in for the service bus's content store port: an Axis Stub callers cast for headers (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Stub;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.Analysis;
import com.norbevia.developer.schemas.bibus._3.AncestorInfo;
import com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp;
import com.norbevia.developer.schemas.bibus._3.AnyTypeProp;
import com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.ClassEnumProp;
import com.norbevia.developer.schemas.bibus._3.Configuration;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.DataSourceCredential;
import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.developer.schemas.bibus._3.GenericOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.Model;
import com.norbevia.developer.schemas.bibus._3.Output;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.Query;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.ReportVersion;
import com.norbevia.developer.schemas.bibus._3.ReportView;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.StringArrayProp;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.TokenProp;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp;
import com.norbevia.developer.schemas.bibus._3._package;
import com.norbevia.pogo.contentmanager.store.ContentStore;
import com.norbevia.pogo.contentmanager.store.StoredObject;
import com.norbevia.pogo.contentmanager.store.StoredValues;

/**
 * Answers from the content store, in process (the endpoint URL is only recorded). A result is the
 * bean of its class carrying storeID, searchPath and the asked properties that bean has; an asked
 * property the object lacks comes as a holder without value (an empty array for arrays). Sort
 * and query options are not applied: results come in store order. An invalid search path or a
 * missing object gives an AxisFault. Output data is kept in the store as base64 text.
 */
public class ContentManagerServicePort extends Stub implements ContentManagerService_PortType {

	public ContentManagerServicePort(URL endpoint) {
		this.cachedEndpoint = endpoint;
	}

	public BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options) throws RemoteException {
		try {
			List<StoredObject> objects = ContentStore.getInstance().find(search.get_value());
			BaseClass[] results = new BaseClass[objects.size()];
			for (int i = 0; i < results.length; i++) {
				results[i] = bean(objects.get(i), properties);
			}
			return results;
		} catch (IllegalArgumentException e) {
			throw new AxisFault(e.getMessage());
		}
	}

	// A replaced object (same class and name) takes the new properties.
	public BaseClass[] add(SearchPathSingleObject parent, BaseClass[] objects, AddOptions options) throws RemoteException {
		PropEnum[] returned = options == null || options.getReturnProperties() == null ? new PropEnum[0] : options.getReturnProperties();
		BaseClass[] added = new BaseClass[objects.length];
		try {
			for (int i = 0; i < objects.length; i++) {
				StoredObject object = ContentStore.getInstance().add(parent.get_value(), objectClass(objects[i]), name(objects[i]), properties(objects[i]));
				added[i] = bean(object, returned);
			}
		} catch (IllegalArgumentException e) {
			throw new AxisFault(e.getMessage());
		}
		return added;
	}

	// Each object is found by its storeID, else its searchPath; the properties it carries are set.
	// A model's "model" comes from the stub's attachment that it names ("[attribute]cid:..."),
	// unzipped when the attachment says Content-Encoding gzip; sending uses up the attachments.
	public void update(BaseClass[] objects, UpdateOptions options) throws RemoteException {
		try {
			for (BaseClass bean : objects) {
				StoredObject object = locate(bean);
				Map<String, String> properties = bean instanceof Model ? modelProperties((Model) bean) : properties(bean);
				for (Map.Entry<String, String> property : properties.entrySet()) {
					object.setProperty(property.getKey(), property.getValue());
				}
			}
		} finally {
			// An Axis stub clears its attachments once it has put them on a call. Here they are
			// only read for a model, and they are cleared in every case, a failed update included.
			clearAttachments();
		}
	}

	private Map<String, String> modelProperties(Model model) throws RemoteException {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		// each option is kept as the object's property of the option's name
		for (int i = 0; model.getOptions() != null && model.getOptions().getValue() != null && i < model.getOptions().getValue().length; i++) {
			GenericOptionAnyURI option = (GenericOptionAnyURI) model.getOptions().getValue()[i];
			properties.put(option.getName(), option.getValue());
		}
		if (model.getModel() == null || model.getModel().getValue() == null) {
			return properties;
		}
		String reference = model.getModel().getValue().replaceFirst("^\\[attribute\\]", "");
		for (Object attachment : getAttachments()) {
			AttachmentPart part = (AttachmentPart) attachment;
			if (reference.equals(part.getContentIdRef())) {
				try (InputStream in = "gzip".equalsIgnoreCase(part.getFirstMimeHeader("Content-Encoding"))
						? new GZIPInputStream(part.getActivationDataHandler().getInputStream())
						: part.getActivationDataHandler().getInputStream()) {
					properties.put("model", new String(in.readAllBytes(), StandardCharsets.UTF_8));
					return properties;
				} catch (IOException e) {
					throw new AxisFault("The model attachment cannot be read: " + e.getMessage());
				}
			}
		}
		throw new AxisFault("No attachment " + reference);
	}

	// Deletes each object with its children.
	public void delete(BaseClass[] objects, DeleteOptions options) throws RemoteException {
		for (BaseClass bean : objects) {
			ContentStore.getInstance().delete(locate(bean));
		}
	}

	private static StoredObject locate(BaseClass bean) throws AxisFault {
		String searchPath = bean.getStoreID() != null && bean.getStoreID().getValue() != null
				? "storeID('" + bean.getStoreID().getValue().replace("'", "''") + "')"
				: bean.getSearchPath() == null ? null : bean.getSearchPath().getValue();
		if (searchPath == null) {
			throw new AxisFault("An object without storeID or searchPath");
		}
		try {
			List<StoredObject> found = ContentStore.getInstance().find(searchPath);
			if (found.isEmpty()) {
				throw new AxisFault("No object at " + searchPath);
			}
			return found.get(0);
		} catch (IllegalArgumentException e) {
			throw new AxisFault(e.getMessage());
		}
	}

	// ---- store object -> bean

	private static BaseClass newBean(String objectClass) {
		switch (objectClass) {
		case "report": return new Report();
		case "package": return new _package();
		case "model": return new Model();
		case "reportView": return new ReportView();
		case "reportVersion": return new ReportVersion();
		case "output": return new Output();
		case "analysis": return new Analysis();
		case "query": return new Query();
		case "session": return new Session();
		case "configuration": return new Configuration();
		case "dataSourceCredential": return new DataSourceCredential();
		// In this stub a class not listed here comes back as a plain BaseClass, whereas the
		// service returns the bean of the object's own class.
		default: return new BaseClass();
		}
	}

	private static BaseClass bean(StoredObject object, PropEnum[] properties) {
		BaseClass bean = newBean(object.getObjectClass());
		bean.setStoreID(stringProp(object.getStoreID()));
		bean.setSearchPath(stringProp(object.getSearchPath()));
		for (PropEnum property : properties) {
			fill(bean, object, property.getValue());
		}
		return bean;
	}

	private static void fill(BaseClass bean, StoredObject object, String property) {
		if (property.equals("defaultName")) {
			TokenProp name = new TokenProp();
			name.setValue(StoredValues.text(object, property));
			bean.setDefaultName(name);
		} else if (property.equals("objectClass")) {
			ClassEnumProp objectClass = new ClassEnumProp();
			objectClass.setValue(ClassEnum.fromValue(object.getObjectClass()));
			bean.setObjectClass(objectClass);
		} else if (bean instanceof Report && property.equals("metadataModel")) {
			((Report) bean).setMetadataModel(references(object, property));
		} else if (bean instanceof Report && property.equals("metadataModelPackage")) {
			((Report) bean).setMetadataModelPackage(references(object, property));
		} else if (bean instanceof Report && property.equals("specification")) {
			((Report) bean).setSpecification(anyTypeProp(StoredValues.text(object, property)));
		} else if (bean instanceof _package && property.equals("routingServerGroup")) {
			((_package) bean).setRoutingServerGroup(stringProp(StoredValues.text(object, property)));
		} else if (bean instanceof _package && property.equals("routingHints")) {
			StringArrayProp hints = new StringArrayProp();
			hints.setValue(tokens(object, property).toArray(new String[0]));
			((_package) bean).setRoutingHints(hints);
		} else if (bean instanceof _package && property.equals("effectiveUserCapabilities")) {
			((_package) bean).setEffectiveUserCapabilities(capabilities(object, property));
		} else if (bean instanceof Session && property.equals("userCapabilities")) {
			((Session) bean).setUserCapabilities(capabilities(object, property));
		} else if (bean instanceof Output && property.equals("data")) {
			String data = StoredValues.text(object, property);
			Base64BinaryMIMEProp bytes = new Base64BinaryMIMEProp();
			bytes.setValue(data == null ? null : Base64.getDecoder().decode(data.trim()));
			((Output) bean).setData(bytes);
		} else if (bean instanceof Output && property.equals("ancestors")) {
			((Output) bean).setAncestors(ancestors(object));
		} else if (bean instanceof ReportVersion && property.equals("ancestors")) {
			((ReportVersion) bean).setAncestors(ancestors(object));
		} else if (bean instanceof Configuration && property.equals("advancedSettings")) {
			((Configuration) bean).setAdvancedSettings(anyTypeProp(StoredValues.text(object, property)));
		}
		// The beans carry no other asked property (storeID and searchPath are always set).
	}

	private static StringProp stringProp(String value) {
		StringProp prop = new StringProp();
		prop.setValue(value);
		return prop;
	}

	private static AnyTypeProp anyTypeProp(String value) {
		AnyTypeProp prop = new AnyTypeProp();
		prop.setValue(value);
		return prop;
	}

	private static List<String> tokens(StoredObject object, String property) {
		List<String> tokens = StoredValues.tokens(object, property);
		return tokens == null ? new ArrayList<String>() : tokens;
	}

	private static UserCapabilityEnumArrayProp capabilities(StoredObject object, String property) {
		List<String> tokens = tokens(object, property);
		UserCapabilityEnum[] capabilities = new UserCapabilityEnum[tokens.size()];
		for (int i = 0; i < capabilities.length; i++) {
			// A stored capability outside the four that this stub's UserCapabilityEnum knows
			// throws IllegalArgumentException, and query and add turn that into an AxisFault,
			// whereas the service returns any capability of the schema.
			capabilities[i] = UserCapabilityEnum.fromValue(tokens.get(i));
		}
		UserCapabilityEnumArrayProp prop = new UserCapabilityEnumArrayProp();
		prop.setValue(capabilities);
		return prop;
	}

	private static BaseClassArrayProp references(StoredObject object, String property) {
		List<StoredObject> references = StoredValues.references(object, property);
		List<BaseClass> beans = new ArrayList<BaseClass>();
		if (references != null) {
			for (StoredObject reference : references) {
				beans.add(bean(reference, new PropEnum[0]));
			}
		}
		BaseClassArrayProp prop = new BaseClassArrayProp();
		prop.setValue(beans.toArray(new BaseClass[0]));
		return prop;
	}

	// From the top-level object down to the parent.
	private static AncestorInfoArrayProp ancestors(StoredObject object) {
		List<AncestorInfo> ancestors = new ArrayList<AncestorInfo>();
		for (StoredObject parent = object.getParent(); parent != null; parent = parent.getParent()) {
			AncestorInfo info = new AncestorInfo();
			info.setObjectClass(ClassEnum.fromValue(parent.getObjectClass()));
			info.setSearchPath(parent.getSearchPath());
			ancestors.add(0, info);
		}
		AncestorInfoArrayProp prop = new AncestorInfoArrayProp();
		prop.setValue(ancestors.toArray(new AncestorInfo[0]));
		return prop;
	}

	// ---- bean -> store object (the beans that callers add and update)

	private static String objectClass(BaseClass bean) {
		if (bean instanceof Output) {
			return "output";
		}
		if (bean instanceof DataSourceCredential) {
			return "dataSourceCredential";
		}
		// In this stub only outputs and data source credentials can be added. Any other bean gives
		// UnsupportedOperationException, which add does not turn into an AxisFault, whereas the
		// service's add takes other classes too.
		throw new UnsupportedOperationException("ContentManagerServicePort.add(" + bean.getClass().getSimpleName() + ")");
	}

	private static String name(BaseClass bean) {
		if (bean instanceof DataSourceCredential && ((DataSourceCredential) bean).getName() != null) {
			return ((DataSourceCredential) bean).getName().getValue()[0].getValue();
		}
		return bean.getDefaultName();
	}

	private static Map<String, String> properties(BaseClass bean) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		if (bean instanceof Output) {
			Output output = (Output) bean;
			if (output.getFormat() != null) {
				properties.put("format", output.getFormat().getValue());
			}
			if (output.getData() != null && output.getData().getValue() != null) {
				properties.put("data", Base64.getEncoder().encodeToString(output.getData().getValue()));
			}
		} else if (bean instanceof DataSourceCredential) {
			DataSourceCredential credential = (DataSourceCredential) bean;
			if (credential.getDataSourceName() != null) {
				properties.put("dataSourceName", credential.getDataSourceName().getValue());
			}
			if (credential.getDataSourceConnectionName() != null) {
				properties.put("dataSourceConnectionName", credential.getDataSourceConnectionName().getValue());
			}
			if (credential.getCredentials() != null) {
				properties.put("credentials", credential.getCredentials().getValue());
			}
		} else if (bean instanceof _package) {
			_package pkg = (_package) bean;
			if (pkg.getRoutingHints() != null) {
				properties.put("routingHints", String.join(" ", pkg.getRoutingHints().getValue()));
			}
		} else {
			// Updating any other bean, such as a report, throws UnsupportedOperationException in
			// this stub rather than an AxisFault, whereas the service updates such objects.
			throw new UnsupportedOperationException("ContentManagerServicePort: properties of " + bean.getClass().getSimpleName());
		}
		return properties;
	}
}
