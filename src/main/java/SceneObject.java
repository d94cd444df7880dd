/**
 * Triangle mesh that receives its texture and second texture as a PixelSink. Only the first three
 * indices of each face are read.
 */
public class SceneObject extends Element implements PixelSink
{
	public float vertices[][];
	public int faces[][];
	public TransformGroup pose;
	public String name;
	/**
	 * Load mode: 0 loads textures on the caller's thread and any other value on a loader thread.
	 * Mode 1 also makes getShader return no shader while a texture is missing. A scene-wide
	 * smartLoadAll other than -1 overrides this value.
	 */
	public int smartLoad = 2;
	/**
	 * Values 0 to 6 pick a shader class in initialize; any other value loads none.
	 */
	public int shaderIndex = -1;
	public boolean hiddenFaceRemoval = true;
	public boolean flatSurfaceDetermination = false;
	public boolean doubleSided = true;
	public boolean visible = true;
	public float color[];
	public int blendType = 0;
	public boolean hasUv = false;
	public float uvCoords[][];
	public int uvFaces[][];
	public String textureName;
	public String activeTexture;
	public int texture[];
	public int textureWidth;
	public int textureHeight;
	public String secondTextureName;
	public String activeSecondTexture;
	public int secondTexture[];
	public int secondTextureWidth;
	public int secondTextureHeight;
	public float projected[][];
	public int colorIndices[];
	public int strips[][];
	public int alpha = 0xff;
	public ToolbarItem shader;
	public Renderer3D scene;
	/**
	 * Vertices taken through pose.transformMatrix, written by transformVertices into the arrays
	 * that initialize sizes.
	 */
	public float worldVertices[][];
	/**
	 * Face normals built once from world vertices on the first visible transformVertices and
	 * reused afterwards.
	 */
	public float faceNormals[][];
	public float polygonNormals[][];
	public float vertexNormals[][];
	public float tempNormals[][];
	/**
	 * Streaming loads started but not yet delivered; each one is also counted in
	 * scene.pendingLoads.
	 */
	public int pendingLoads = 0;

	public SceneObject(Renderer3D scene, TransformGroup pose)
	{
		this.pose = pose;
		this.scene = scene;
	}

	public final String toString()
	{
		return name;
	}

	/**
	 * Must run before transformVertices, which writes into the worldVertices array allocated here.
	 */
	public final void initialize()
	{
		if (color == null)
		{
			color = new float[3];
			color[0] = 0.8F;
			color[1] = 0.8F;
			color[2] = 0.8F;
		}
		// The UV coordinates and UV faces are kept only while a texture is named.
		if (hasUv)
		{
			if (textureName == null)
			{
				hasUv = false;
				uvCoords = null;
				uvFaces = null;
			}
			else if (uvFaces == null)
			{
				// Without separate UV faces, the UV indices reuse the geometry's face indices.
				uvFaces = faces;
			}
		}
		worldVertices = new float[vertices.length][3];
		if (name == null)
			name = new String();
		// The active names start equal to the requested ones; loadImage clears them while a needed
		// image is fetched.
		activeTexture = textureName;
		activeSecondTexture = secondTextureName;
		switch (shaderIndex)
		{
			case 0:
				loadShader("CGouraud");
				break;

			case 1:
				loadShader("CEnvironment");
				break;

			case 2:
				loadShader("CTextureMap");
				break;

			case 3:
				loadShader("ZSorter");
				break;

			case 4:
				loadShader("Rasterizer");
				break;

			case 5:
				loadShader("CTextureGur");
				break;

			case 6:
				loadShader("CTextureEnv");
				break;

			default:
				break;
		}
	}

	public final void transformVertices()
	{
		if (!visible)
		{
			return;
		}
		for (int i = 0; i < vertices.length; i++)
			worldVertices[i] = Renderer3D.transformPoint(vertices[i], pose.transformMatrix);
		if (faceNormals == null)
			computeFaceNormals();
	}

	/**
	 * Each normal is the cross product (v1 - v0) x (v2 - v0), so v0 (0,0,0), v1 (1,0,0) and v2
	 * (0,1,0) give (0,0,1). A zero-length result from a degenerate face is left at zero.
	 */
	public final void computeFaceNormals()
	{
		faceNormals = new float[faces.length][3];
		long start = System.currentTimeMillis();
		for (int i = 0; i < faces.length; i++)
		{
			int f0 = faces[i][0];
			int f1 = faces[i][1];
			int f2 = faces[i][2];
			faceNormals[i][0] = (worldVertices[f1][1] - worldVertices[f0][1]) * (worldVertices[f2][2] - worldVertices[f0][2]) - (worldVertices[f1][2] - worldVertices[f0][2]) * (worldVertices[f2][1] - worldVertices[f0][1]);
			faceNormals[i][1] = (worldVertices[f1][2] - worldVertices[f0][2]) * (worldVertices[f2][0] - worldVertices[f0][0]) - (worldVertices[f1][0] - worldVertices[f0][0]) * (worldVertices[f2][2] - worldVertices[f0][2]);
			faceNormals[i][2] = (worldVertices[f1][0] - worldVertices[f0][0]) * (worldVertices[f2][1] - worldVertices[f0][1]) - (worldVertices[f1][1] - worldVertices[f0][1]) * (worldVertices[f2][0] - worldVertices[f0][0]);
		}

		for (int i = 0; i < faces.length; i++)
		{
			float norm = (float)Math.sqrt(faceNormals[i][0] * faceNormals[i][0] + faceNormals[i][1] * faceNormals[i][1] + faceNormals[i][2] * faceNormals[i][2]);
			if (norm != 0.0F)
			{
				faceNormals[i][0] = faceNormals[i][0] / norm;
				faceNormals[i][1] = faceNormals[i][1] / norm;
				faceNormals[i][2] = faceNormals[i][2] / norm;
			}
		}

		// The normals are taken back through the inverse of the pose rotation at this moment, so
		// they are stored without that rotation.
		float undo[][] = Renderer3D.invertMatrix(pose.rotationMatrix);
		for (int i = 0; i < faces.length; i++)
			faceNormals[i] = Renderer3D.transformPoint(faceNormals[i], undo);

		scene.log("  Polygon normals: " + Long.toString(System.currentTimeMillis() - start) + "ms for object \"" + name + "\"");
	}

	/**
	 * Each vertex normal is the sum of the normals of the faces touching that vertex, divided by
	 * their count. It is not renormalized, so it can be shorter than 1.
	 */
	public final void computeVertexNormals()
	{
		if (faceNormals == null)
			return;
		vertexNormals = new float[vertices.length][3];
		tempNormals = new float[vertices.length][3];
		long start = System.currentTimeMillis();
		for (int vi = 0; vi < vertices.length; vi++)
		{
			float nx = 0.0F;
			float ny = 0.0F;
			float nz = 0.0F;
			int count = 0;
			for (int face = 0; face < faces.length; face++)
			{
				if (faces[face][0] != vi && faces[face][1] != vi && faces[face][2] != vi)
					continue;
				nx += faceNormals[face][0];
				ny += faceNormals[face][1];
				nz += faceNormals[face][2];
				count++;
			}

			vertexNormals[vi][0] = nx / count;
			vertexNormals[vi][1] = ny / count;
			vertexNormals[vi][2] = nz / count;
		}

		scene.log("  Coordinate normals: " + Long.toString(System.currentTimeMillis() - start) + "ms for object \"" + name + "\"");
	}

	/**
	 * Gives each face corner its own normal, stored at face * 3 + k. It averages only the faces
	 * that share that corner and whose normals have a dot product above cos 45 degrees with this
	 * face. A neighbour at 60 degrees (dot 0.5) is left out, while the face itself passes with dot
	 * 1 when its normal is non-zero.
	 */
	public final void computePolygonNormals()
	{
		if (faceNormals == null)
			return;
		polygonNormals = new float[faces.length * 3][3];
		long start = System.currentTimeMillis();
		for (int face = 0; face < faces.length; face++)
		{
			for (int k = 0; k < 3; k++)
			{
				int ci = faces[face][k];
				float nx = 0.0F;
				float ny = 0.0F;
				float nz = 0.0F;
				int count = 0;
				// average only neighbouring faces within 45 degrees of this face
				for (int s = 0; s < faces.length; s++)
				{
					if ((faces[s][0] != ci && faces[s][1] != ci && faces[s][2] != ci) ||
							((faceNormals[face][0] * faceNormals[s][0] + faceNormals[face][1] * faceNormals[s][1] + faceNormals[face][2] * faceNormals[s][2]) <= 0.70710678118654757D))
						continue;
					nx += faceNormals[s][0];
					ny += faceNormals[s][1];
					nz += faceNormals[s][2];
					count++;
				}

				polygonNormals[face * 3 + k][0] = nx / count;
				polygonNormals[face * 3 + k][1] = ny / count;
				polygonNormals[face * 3 + k][2] = nz / count;
			}

		}

		scene.log("  Polygon coordinate normals (flat surface determination): " + Long.toString(System.currentTimeMillis() - start) + "ms for object \"" + name + "\"");
	}

	/**
	 * imageType 0 sets the texture and 1 sets the second texture. The type is passed as the request
	 * id, and setImageData dispatches on it. An empty URL clears the image.
	 */
	public final void loadImage(String url, int imageType)
	{
		// While the scene holds image loads, the request is dropped and the names stay unchanged.
		if (scene.imageLoadsHeld)
			return;
		int mode = smartLoad;
		if (pose.scene.smartLoadAll != -1)
			mode = pose.scene.smartLoadAll;
		if (imageType == 0)
		{
			textureName = url;
			if (url.length() == 0)
			{
				texture = null;
				return;
			}
			// When the current shader needs no image, the name is only recorded as active and
			// nothing is fetched.
			if (shader.imagesNeeded() == 0)
			{
				activeTexture = textureName;
				return;
			}
			activeTexture = null;
		}
		else if (imageType == 1)
		{
			secondTextureName = url;
			if (url.length() == 0)
			{
				secondTexture = null;
				return;
			}
			if (shader.imagesNeeded() < 2)
			{
				activeSecondTexture = secondTextureName;
				return;
			}
			activeSecondTexture = null;
		}
		if (mode != 0)
		{
			// The counts go up before the loader starts, because setImageData lowers them when the
			// image arrives.
			pendingLoads++;
			scene.pendingLoads++;
			scene.host.RedrawAfterAct();
			// The loader resolves url against scene.baseUrl because this owner is a SceneObject,
			// and it returns imageType to setImageData as the requestId.
			new ImageLoader(url, this, "Object \"" + name + "\"", true, scene, imageType);
		}
		else
		{
			// In blocking mode nothing is counted, and the loader calls setImageData before this
			// constructor returns.
			new ImageLoader(url, this, "Object \"" + name + "\"", false, scene, imageType);
		}
	}

	public final void setImageData(int x, int y, int width, int height, int image[], int scan0, int stride, int requestId)
	{
		// A failed load arrives with a null image and clears the slot.
		if (requestId == 0)
		{
			texture = image;
			textureWidth = width;
			textureHeight = height;
		}
		else if (requestId == 1)
		{
			secondTexture = image;
			secondTextureWidth = width;
			secondTextureHeight = height;
		}
		// The guard keeps the counts from going below zero when blocking loads, which were never
		// counted, report in.
		if (pendingLoads > 0)
		{
			scene.pendingLoads--;
			pendingLoads--;
		}
		scene.host.RedrawAfterAct();
	}

	public final int[] fetchPixels(int width, int height, ImageLoader imageLoader, int requestId)
	{
		// A null reply makes the loader allocate its own width * height buffer.
		return null;
	}

	public final ToolbarItem getShader()
	{
		// Shader values of 1 and up need a texture, and 2 and up also need the second texture.
		// Without them mode 1 draws nothing and every other mode falls back to zSorter.
		if ((shader.imagesNeeded() >= 1 && texture == null) || (shader.imagesNeeded() >= 2 && secondTexture == null))
		{
			// The status message is set only when no load is pending, so a texture that is still
			// on its way is not reported missing.
			if (pendingLoads == 0)
				pose.scene.selectedName = "Shape " + name + " has no texture.";
			int mode = smartLoad;
			if (pose.scene.smartLoadAll != -1)
				mode = pose.scene.smartLoadAll;
			if (mode == 1)
				return null;
			else return pose.scene.zSorter;
		}
		else
		{
			return shader;
		}
	}

	/**
	 * Instantiates the shader class by name. On failure it falls back to class ZSorter only when no
	 * shader exists yet; otherwise the previous shader stays.
	 */
	public final void loadShader(String shaderName)
	{
		ToolbarItem newShader = null;
		try
		{
			// Looks the class up by its plain name and needs a public no-argument constructor. A
			// class that is not a ToolbarItem fails the cast and takes the error path.
			newShader = (ToolbarItem)Class.forName(shaderName).newInstance();
			if (newShader == null)
				throw new Exception();
		}
		catch (Exception e)
		{
			scene.log("Error, Can't load shader class file " + shaderName + ".class for object \"" + name + "\".");
			if (shader == null)
			{
				try
				{
					newShader = (ToolbarItem)Class.forName("ZSorter").newInstance();
					if (newShader == null)
						throw new Exception();
				}
				catch (Exception e1)
				{
					scene.log("Failed.");
				}
			}
		}
		if (newShader != null)
		{
			try
			{
				// The shader is replaced before it is bound to the renderer and this mesh, so a
				// failure in either call leaves the new shader in place.
				shader = newShader;
				shader.setRenderer(scene);
				shader.setMesh(this);
			}
			catch (Exception e)
			{
				scene.log("Error initializing Shader.");
			}
		}
	}
}
