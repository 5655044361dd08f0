package com.zalratra.android.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Editable copy of the manager's area codes. Changes reach the manager only through saveSelection.
 */
public class AreaCodeSettings {
	private List<AreaCode> areaCodes = new ArrayList<>();
	private AreaCodeSettingsListener listener;

	public AreaCodeSettings(List<AreaCode>totalCodes) {
		// Each code is copied, so selecting here leaves the manager's list unchanged until it is
		// saved.
		for(AreaCode code : totalCodes){
			AreaCode temp = new AreaCode();
			temp.setAreaCodeId(code.getAreaCodeId());
			temp.setArea(code.getArea());
			temp.setSelected(code.isSelected());
			areaCodes.add(temp);
		}
	}

	public interface AreaCodeSettingsListener {
		void onSaveComplete(ErrorInfo err);
	}

	public void setListener(AreaCodeSettingsListener listener) {
		this.listener = listener;
	}

	/**
	 * Deselects all area codes in this list
	 */
	public void selectNone(){
		for(AreaCode code : areaCodes){
			code.setSelected(false);
		}
	}


	/**
	 * Deselects one area code
	 */
	public void deselect(AreaCode code){
		code.setSelected(false);
	}

	/**
	 * Selects all area codes
	 */
	public void selectAll(){
		for(AreaCode code : areaCodes){
			code.setSelected(true);
		}
	}

	/**
	 * Selecting one area code
	 */
	public void select(AreaCode code){
		code.setSelected(true);
	}


	public String getSelectionText() {
		String text = "";
		// An empty list counts as all selected and shows "All".
		if (isAllSelected()) {
			text = "All";
		} else {
			List<AreaCode> selectedCodes = getSelectedAreaCodes();
			List<String> codeStrings = new ArrayList<String>();
			for (AreaCode code : selectedCodes) {
				codeStrings.add(code.getArea());
			}
			text = TextUtils.join(",", codeStrings);
		}
		return text;
	}

	public List<AreaCode>getAreaCodes(){
		return areaCodes;
	}

	/**
	 * Fetches selected areacodes from this list
	 *
	 * @return List of areacodes selected
	 */
	public List<AreaCode> getSelectedAreaCodes() {
		List<AreaCode> selectedCodes = new ArrayList<AreaCode>();
		for (AreaCode code : areaCodes) {
			if (code.isSelected()) {
				selectedCodes.add(code);
			}
		}
		return selectedCodes;
	}

	/**
	 * Returns false if atleast one area is not selected else true
	 */
	public boolean isAllSelected() {
		boolean allSelected = true;
		for(AreaCode code: areaCodes){
			if(!code.isSelected()){
				allSelected = false;
				break;
			}
		}
		return allSelected;
	}

	/**
	 * Saves the area codes if at least one is selected and notifies the listener
	 */
	public void saveSelection(){
		int numSelected = 0;
		for (AreaCode cur : areaCodes){
			if (cur.isSelected()) numSelected++;
		}
		if (numSelected == 0) {
			Map<String,String>errorInfo = new HashMap<>();
			errorInfo.put("Message","Please select at least one area.");
			ErrorInfo info = new ErrorInfo("MHCAreaCodeSettings",errorInfo);
			listener.onSaveComplete(info);
		}
		else {
			// Hands over this object's own list, so edits made here after saving also change the
			// manager's list.
			AreaCodeManager.getInstance().saveAreaCodes(areaCodes);
			listener.onSaveComplete(null);
		}
	}


}
