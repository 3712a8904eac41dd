package ch.soltelin.sense.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * One named property of the device (model, operating system name and version, device name), sent
 * to the server with the session context request.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constant Name has the same name as its enum, so Name.Name refers to the constant.
     */
    public enum Name {
        Name, Model, SystemName, SystemVersion
    }

    private Name name;
    private String value;
}
