// Stand-in for the model engine (mfw4j.framework): the query paths of MFWQuerySpec.
package com.norbevia.mfw4j.framework.engine;

import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A path of steps over model nodes (objects and properties alike), in the XPath manner:
//   /project/namespace[0]   //*[ID='[Sales].[Products]']   querySubject[0]/queryItem/externalName
// A leading "/" starts at the document (whose one child is the project), "//" reaches descendants,
// otherwise the path starts at the node given. A step is an element name or "*"; its predicates are
// [n], the 0-based position among the nodes the step selects under one parent, and [child='text']
// (or "text"), true when a child of that name has that value (a property's text, or the _Value of
// an object child). The text is XML-unescaped. [ID='...'] also finds the node an ID reaches through
// shortcuts when the request asks for advanced ID resolution.
public class PathQuery
{
	private static class Predicate
	{
		int m_position = -1;
		String m_child;
		String m_value;
	}

	private static class Step
	{
		boolean m_descendants;
		String m_name;
		List<Predicate> m_predicates = new ArrayList<Predicate>();
	}

	private final String m_path;
	private final boolean m_absolute;
	private final List<Step> m_steps = new ArrayList<Step>();

	public PathQuery(String path)
	{
		m_path = path;
		m_absolute = path.startsWith("/");
		int pos = 0;
		while (pos < path.length())
		{
			Step step = new Step();
			if (path.startsWith("//", pos))
			{
				step.m_descendants = true;
				pos += 2;
			}
			else if (path.charAt(pos) == '/')
			{
				pos++;
			}
			int end = pos;
			while (end < path.length() && path.charAt(end) != '/' && path.charAt(end) != '[')
				end++;
			step.m_name = path.substring(pos, end).trim();
			if (step.m_name.length() == 0)
				throw new MFWException("Bad query path: " + path);
			pos = end;
			while (pos < path.length() && path.charAt(pos) == '[')
				pos = parsePredicate(path, pos + 1, step);
			m_steps.add(step);
		}
		if (m_steps.isEmpty())
			throw new MFWException("Bad query path: " + path);
	}

	private int parsePredicate(String path, int pos, Step step)
	{
		Predicate predicate = new Predicate();
		int eq = path.indexOf('=', pos);
		int close = path.indexOf(']', pos);
		if (close < 0)
			throw new MFWException("Bad query path: " + path);
		if (eq < 0 || eq > close)
		{
			try
			{
				predicate.m_position = Integer.parseInt(path.substring(pos, close).trim());
			}
			catch (NumberFormatException e)
			{
				throw new MFWException("Bad query path: " + path);
			}
		}
		else
		{
			predicate.m_child = path.substring(pos, eq).trim();
			int quote = eq + 1;
			while (quote < path.length() && path.charAt(quote) == ' ')
				quote++;
			int endQuote = quote < path.length() ? path.indexOf(path.charAt(quote), quote + 1) : -1;
			if (endQuote < 0 || (path.charAt(quote) != '\'' && path.charAt(quote) != '"'))
				throw new MFWException("Bad query path: " + path);
			predicate.m_value = unescape(path.substring(quote + 1, endQuote));
			close = path.indexOf(']', endQuote);
			if (close < 0)
				throw new MFWException("Bad query path: " + path);
		}
		step.m_predicates.add(predicate);
		return close + 1;
	}

	private static String unescape(String text)
	{
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	public boolean isAbsolute()
	{
		return m_absolute;
	}

	// The nodes the path selects from the context node (ignored for an absolute path), in document order.
	public MFWNodeHandle[] select(ModelTree tree, MFWNodeHandle context, boolean advancedIDResolution)
	{
		// The nodes that [ID='...'] predicates reach through shortcuts.
		Map<Predicate, MFWNodeHandle> reached = new HashMap<Predicate, MFWNodeHandle>();
		for (Step step : m_steps)
			for (Predicate predicate : step.m_predicates)
				if (advancedIDResolution && "ID".equals(predicate.m_child))
					reached.put(predicate, tree.resolveId(predicate.m_value));
		// null stands for the document, whose one child is the root.
		List<MFWNodeHandle> current = new ArrayList<MFWNodeHandle>();
		current.add(m_absolute ? null : context);
		for (Step step : m_steps)
		{
			Set<MFWNodeHandle> next = new LinkedHashSet<MFWNodeHandle>();
			for (MFWNodeHandle node : current)
			{
				List<MFWNodeHandle> parents = new ArrayList<MFWNodeHandle>();
				if (step.m_descendants)
					addSelfAndDescendants(tree, node, parents);
				else
					parents.add(node);
				for (MFWNodeHandle parent : parents)
					next.addAll(applyStep(tree, step, parent, reached));
			}
			current = new ArrayList<MFWNodeHandle>(next);
		}
		current.sort(Comparator.comparingInt(MFWNodeHandle::getOrder));
		return current.toArray(new MFWNodeHandle[current.size()]);
	}

	private static List<MFWNodeHandle> children(ModelTree tree, MFWNodeHandle node)
	{
		if (node != null)
			return node.getChildren();
		List<MFWNodeHandle> root = new ArrayList<MFWNodeHandle>();
		root.add(tree.getRoot());
		return root;
	}

	private static void addSelfAndDescendants(ModelTree tree, MFWNodeHandle node, List<MFWNodeHandle> out)
	{
		out.add(node);
		for (MFWNodeHandle child : children(tree, node))
			addSelfAndDescendants(tree, child, out);
	}

	private List<MFWNodeHandle> applyStep(ModelTree tree, Step step, MFWNodeHandle parent, Map<Predicate, MFWNodeHandle> reached)
	{
		List<MFWNodeHandle> selected = new ArrayList<MFWNodeHandle>();
		for (MFWNodeHandle child : children(tree, parent))
			if (step.m_name.equals("*") || step.m_name.equals(child.getName()))
				selected.add(child);
		for (Predicate predicate : step.m_predicates)
		{
			List<MFWNodeHandle> kept = new ArrayList<MFWNodeHandle>();
			if (predicate.m_position >= 0)
			{
				if (predicate.m_position < selected.size())
					kept.add(selected.get(predicate.m_position));
			}
			else
			{
				for (MFWNodeHandle node : selected)
					if (node == reached.get(predicate) || hasChildValue(node, predicate.m_child, predicate.m_value))
						kept.add(node);
			}
			selected = kept;
		}
		return selected;
	}

	private static boolean hasChildValue(MFWNodeHandle node, String name, String value)
	{
		for (MFWNodeHandle child : node.getChildren())
			if (child.getName().equals(name) && value.equals(ModelTree.valueOf(child)))
				return true;
		return false;
	}

	@Override
	public String toString()
	{
		return m_path;
	}
}
