/*
 * Wraps the list of container types under a container_types field.
 */
package com.velrozo.muell.datatypes.container;

import java.util.List;

public class JSONContainerModel {
    public List<ContainerTypesModel> container_types;
}
