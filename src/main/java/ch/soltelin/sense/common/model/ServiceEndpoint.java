package ch.soltelin.sense.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.net.URL;

/**
 * A service endpoint of the session: the URL that session connections are sent to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceEndpoint implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * equals and hashCode, generated from this field, use URL equality, which may resolve host
     * names.
     */
    private URL url;
}
