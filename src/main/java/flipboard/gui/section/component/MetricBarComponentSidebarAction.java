/*
 * RxJava action that receives a list of SidebarGroup and feeds each group's metrics into a
 * MetricBarComponent; a null list does nothing.
 */
package flipboard.gui.section.component;

import flipboard.model.SidebarGroup;

import java.util.List;

import rx.functions.Action1;

public class MetricBarComponentSidebarAction implements Action1 {
    final MetricBarComponent component;

    public MetricBarComponentSidebarAction(MetricBarComponent component) {
        this.component = component;
    }

    @Override
    public void call(Object object) {
        List<SidebarGroup> sidebarGroups = (List<SidebarGroup>) object;
        if (sidebarGroups != null) {
            for (SidebarGroup sidebarGroup : sidebarGroups) {
                // Each setMetrics call clears the bar first, so only the last group with metrics
                // stays shown.
                if (sidebarGroup.metrics != null) {
                    this.component.setMetrics(sidebarGroup.metrics);
                }
            }
        }
    }
}
