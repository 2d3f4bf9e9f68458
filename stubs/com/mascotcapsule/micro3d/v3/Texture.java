// Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: reads the named
// resource (any content) and fails as the real one does when it is missing. The renderer is not
// rebuilt.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
	public boolean forModel;

	public Texture(String name, boolean isForModel) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		in.close();
		forModel = isForModel;
	}
}
