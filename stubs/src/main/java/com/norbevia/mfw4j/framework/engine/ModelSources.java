// Stand-in for the model engine (mfw4j.framework): finds and loads the model a metadata source names.
package com.norbevia.mfw4j.framework.engine;

import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.pogo.contentmanager.store.ContentStore;
import com.norbevia.pogo.contentmanager.store.StoredObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

// modelFM: the model file at modelFilePath, or the model XML (property "model") of the content-store
// model at cmSearchPath; a package path stands for its last model.
// reportCRN: the report specification at modelFilePath, or the property "specification" of the
// report at cmSearchPath, made into a model by ReportModelBuilder. Each model the specification
// names is loaded as above and mounted: the objects with an ID in its first namespace go under the
// Report namespace and its data sources under the project, all associated with a modelFM source
// whose cmSearchPath is the model's search path in the store.
public class ModelSources
{
	private static final String FILE = "modelFilePath";
	private static final String CM_PATH = "cmSearchPath";

	public static ModelTree open(MFWMetadataSource source, String requestLocale)
	{
		if (source == null || (source.getConnectionItem(FILE) == null && source.getConnectionItem(CM_PATH) == null))
			throw new MFWException("The metadata source names no model");
		String file = (String)source.getConnectionItem(FILE);
		String cmPath = (String)source.getConnectionItem(CM_PATH);
		MFWNodeHandle root;
		if ("reportCRN".equals(source.getType()))
		{
			ReportModelBuilder report = new ReportModelBuilder(file != null ? readFile(file) : findReport(cmPath).getProperty("specification"));
			List<MFWNodeHandle> models = new ArrayList<MFWNodeHandle>();
			for (String modelPath : report.getModelPaths())
			{
				StoredObject model = findModel(modelPath);
				MFWNodeHandle modelRoot = ModelLoader.load(ModelLoader.parse(model.getProperty("model")).getRootElement());
				MFWMetadataSource modelSource = MFWMetadataSource.create("modelFM");
				modelSource.addConnectionItem(CM_PATH, model.getSearchPath());
				modelRoot.setSource(modelSource);
				models.add(modelRoot);
			}
			MFWNodeHandle locale = models.isEmpty() ? null : models.get(0).child("defaultLocale");
			root = ModelLoader.load(report.build(locale != null ? locale.getValue() : requestLocale != null ? requestLocale : ""));
			MFWNodeHandle reportNamespace = root.child("namespace");
			for (MFWNodeHandle modelRoot : models)
			{
				MFWNodeHandle modelNamespace = modelRoot.child("namespace");
				for (MFWNodeHandle child : modelNamespace == null ? new ArrayList<MFWNodeHandle>() : new ArrayList<MFWNodeHandle>(modelNamespace.getChildren()))
					if (child.child("ID") != null)
						mount(reportNamespace, child, modelRoot.getSource());
				for (MFWNodeHandle child : new ArrayList<MFWNodeHandle>(modelRoot.getChildren()))
					if (child.getName().equals("dataSource"))
						mount(root, child, modelRoot.getSource());
			}
		}
		else
		{
			root = ModelLoader.load(ModelLoader.parse(file != null ? readFile(file) : findModel(cmPath).getProperty("model")).getRootElement());
		}
		root.setSource(source);
		return new ModelTree(root);
	}

	private static void mount(MFWNodeHandle parent, MFWNodeHandle node, MFWMetadataSource source)
	{
		node.setSource(source);
		parent.adopt(node);
	}

	private static StoredObject findModel(String path)
	{
		List<StoredObject> found = ContentStore.getInstance().find(path);
		StoredObject object = found.isEmpty() ? null : found.get(found.size() - 1);
		if (object != null && "package".equals(object.getObjectClass()))
		{
			StoredObject lastModel = null;
			for (StoredObject child : object.getChildren())
				if ("model".equals(child.getObjectClass()))
					lastModel = child;
			object = lastModel;
		}
		if (object == null || !"model".equals(object.getObjectClass()) || object.getProperty("model") == null)
			throw new MFWException("No model at " + path);
		return object;
	}

	private static StoredObject findReport(String path)
	{
		List<StoredObject> found = ContentStore.getInstance().find(path);
		if (found.isEmpty() || found.get(0).getProperty("specification") == null)
			throw new MFWException("No report specification at " + path);
		return found.get(0);
	}

	private static String readFile(String file)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new MFWException("Cannot read " + file + ": " + e.getMessage());
		}
	}
}
