/*
 * Container component that turns a "Layout" map of named child property maps into ComponentUI
 * objects and places their views at fixed positions. parse builds each child from its Type and
 * passes the new properties to any matching updatable component the UIController already holds. It
 * then sorts the children by ZIndex. createView creates each child view, sizes and positions it,
 * and registers listeners and updatable components with the controller.
 */
package com.telbetix.components;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.telbetix.UIController;
import com.telbetix.UpdatableComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class UILayout extends ComponentUI {
	public List<ComponentUI> Layout;
	
	public UILayout(String type) {
		super(type);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void parse(Map<String, Object> properties) {
		super.parse(properties);
		
		Layout = new ArrayList<ComponentUI>();
		
		Map<String, Map<String, Object>> tmpLayout = (Map<String, Map<String, Object>>)properties.get("Layout");
		for(String objectName : tmpLayout.keySet()){
			Map<String, Object> comp = tmpLayout.get(objectName);
			ComponentUI createdComp = null;
			try{
				// A missing or unknown Type makes valueOf throw; the exception is logged and that
				// entry is skipped. Enum values with no case here also leave createdComp null and
				// are skipped.
				ComponentType type = ComponentType.valueOf((String)comp.get("Type"));
				
				switch(type) {
				case Image:
					createdComp = new Image();
					break;
				case StreamButtonImage:
					createdComp = new StreamButtonImage();
					break;
				case Volume:
					createdComp = new VolumeController();
					break;
				// StreamHeaderImage is built as a plain Image.
				case StreamHeaderImage:
					createdComp = new Image();
					break;
				case ScrollingLabel:
					createdComp = new ScrollingLabel();
					break;
				case WebView:
					createdComp = new WebView();
					break;
				case Web:
					createdComp = new WebLink();
					break;
				case XWeb:
					createdComp = new XWebLink();
					break;
				case XImage:
					createdComp = new XImage();
					break;
				case XScrollingLabel:
					createdComp = new XScrollingLabel();
					break;
				case XMLImageLoopView:
					createdComp = new XMLImageLoopView();
					break;
				case ImageLoopView:
					createdComp = new ImageLoopView();
					break;
				case ScrollView:
					createdComp = new ScrollView();
					break;
				case CallButton:
					createdComp = new CallButton();
					break;
				case MailButton:
					createdComp = new MailButton();
					break;
				case SmsButton:
					createdComp = new SmsButton();
					break;
				}
			} catch (Exception ex) {
				Log.w("ComponentUI", "Unsuported Element: " + ex.getMessage());
			}
			
			if(createdComp != null) {
				// The map key becomes the child's Key. Children follow the map's iteration order
				// until the sort below.
				createdComp.Key = objectName;
				createdComp.parse(comp);
				Layout.add(createdComp);
				
				UIController uiController = UIController.getInstance();
				if(createdComp instanceof UpdatableComponent) {
					UpdatableComponent updatableComp = (UpdatableComponent) createdComp;
					// When the controller already holds a matching updatable component, the old
					// one receives the freshly parsed properties. The new child is still added to
					// Layout.
					UpdatableComponent existingComp = uiController.getUpdatableComponent(updatableComp);
					
					if(existingComp != null) {
						existingComp.onPropertiesUpdated(updatableComp);
					}
				}
			}
		}
		
		// Lower ZIndex comes first. Collections.sort is stable, so children with equal ZIndex keep
		// their map order.
		Collections.sort(Layout, new Comparator<ComponentUI>() {
			@Override
			public int compare(ComponentUI lhs, ComponentUI rhs) {
				return lhs.ZIndex - rhs.ZIndex;
			}
		});
	}

	@Override
	public View createView(UIController uiController) {
		AbsoluteLayout layout = new AbsoluteLayout(uiController.getContext());
		layout.setPadding(0, 0, 0, 0);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Views are added in sorted order, so children with a higher ZIndex are drawn over lower
		// ones.
		for(ComponentUI comp: Layout){
			View view = comp.createView(uiController);
			// Left and Top are absolute offsets. Size wraps the content unless the child
			// implements SizeParams, e.g. a VolumeController with Width 200 and Height 20 gets
			// exactly 200 by 20.
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					comp.Left,
					comp.Top);
			
			if(comp instanceof SizeParams) {
				SizeParams sizeParamComp = (SizeParams) comp;
				
				params.width = sizeParamComp.getWidth();
				params.height = sizeParamComp.getHeight();
			}
			
			if(comp instanceof XListener)
				uiController.addXListener((XListener) comp);
			
			if(comp instanceof UpdatableComponent)
				uiController.addUpdatableComponent((UpdatableComponent)comp);
			
			layout.addView(view, params);
		}

		return layout;	
	}

}
