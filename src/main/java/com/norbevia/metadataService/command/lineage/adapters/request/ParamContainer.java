/*
 * Holds lineage request parameters keyed by name, in the order they were first added. Adding a
 * parameter whose name is already present replaces the stored one, but the name keeps its original
 * position. Lookups and the membership test all go through that name key.
 */
package com.norbevia.metadataService.command.lineage.adapters.request;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageParam;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageParamContainer;

import java.util.Collection;
import java.util.LinkedHashMap;

public class ParamContainer implements ILineageParamContainer
{
	LinkedHashMap<String, ILineageParam> m_paramMap;
	
	public ParamContainer()
		{
		m_paramMap = new LinkedHashMap<String, ILineageParam>();
		}
	public void addParam(ILineageParam param)
		{
		String name = param.getName();
		m_paramMap.put(name, param);
		}
	public ILineageParam getParam(String name)
		{
		return m_paramMap.get(name);
		}
	public Collection<ILineageParam> getParamList()
		{
		Collection<ILineageParam> values = m_paramMap.values();
		return values;
		}
	
	/**
	 * Looks up the stored parameter by the given one's name and compares the two with the given
	 * parameter's equals. A missing name compares against null, and a same-named but unequal
	 * parameter also gives false.
	 */
	public boolean containsParam(ILineageParam inParam)
		{
		String inParamName = inParam.getName();
		ILineageParam param = getParam(inParamName);
		return inParam.equals(param);
		}
	}
