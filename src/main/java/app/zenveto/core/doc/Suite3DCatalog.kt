/*
 * Defines a fixed, in-memory outline of 3D modeling suite documentation. It is one list of tool
 * groups, and each group is built from an area label, a section label and the item names shown
 * under that section. There is no behavior here, only data. Callers read the list in declaration
 * order, and that order is the only ordering the outline has. The singleton and its list are
 * created on first access to the object.
 */
package app.zenveto.core.doc

/**
 * 3D Modeling Suite documentation outline: tool groups by area and section.
 */
object Suite3DCatalog {

    /**
     * Groups for the same area are not always adjacent. For example, "Modeling" comes first, then
     * five "Layout" groups, then "Modeling" again. "Shader Nodes" groups also resume after several
     * "Compositor Nodes" groups. Code that groups entries by area must therefore collect them
     * rather than rely on runs of equal labels. Section labels are not unique on their own:
     * "Input" appears under both "Shader Nodes" and "Compositor Nodes", and "Preferences" is used
     * as both area and section. Only the pair of area and section tells groups apart. Item names
     * repeat across groups; "Smooth" and "Mask" each appear under several areas.
     */
    val groups: List<Suite3DToolGroup> = listOf(
        // ── Mesh modeling ───────────────────────────────────────────────
        Suite3DToolGroup(
            "Modeling", "Native mesh operations",
            listOf(
                "Cube", "Plane", "Cylinder", "Sphere", "Cone",
                "Extrude Faces", "Subdivide", "Triangulate", "Flip Normals",
            ),
        ),
        // ── Workspace layout ────────────────────────────────────────────
        Suite3DToolGroup(
            "Layout", "Top Bar",
            listOf(
                "File", "Edit", "Render", "Window", "Help",
                "Workspace Tabs", "Scene", "View Layer",
            ),
        ),
        Suite3DToolGroup(
            "Layout", "Viewport Header",
            listOf(
                "Mode", "View", "Select", "Add", "Object",
                "Transform Orientation", "Pivot Point", "Snapping",
                "Proportional Editing", "Gizmos", "Overlays",
                "X-Ray", "Wireframe", "Solid", "Material Preview", "Rendered",
                "XYZ Axis", "Navigation Gizmos",
            ),
        ),
        Suite3DToolGroup(
            "Layout", "Viewport Panels",
            listOf(
                "Left Toolbar (T)", "Item", "Tool", "View Sidebar",
                "Outliner", "Display Modes", "Search", "Filter",
                "New Collection", "Eye", "Camera Toggle", "Properties Editor",
                "Timeline", "Status Bar",
            ),
        ),
        Suite3DToolGroup(
            "Layout", "Properties",
            listOf(
                "Render Properties", "Output Properties", "View Layer Properties",
                "Scene Properties", "World Properties", "Collection Properties",
                "Object Properties", "Modifiers", "Particles", "Physics Properties",
                "Object Data", "Material Properties", "Texture Properties",
                "Active Tool", "Workspace Settings",
            ),
        ),
        Suite3DToolGroup(
            "Layout", "Working View Controls",
            listOf(
                "Front", "Right", "Top", "Zoom In", "Zoom Out", "Reset View",
                "Grid", "Models", "Add model",
            ),
        ),

        // ── Modeling controls ───────────────────────────────────────────
        Suite3DToolGroup(
            "Modeling", "Edit Mode Menus",
            listOf(
                "Object Mode",
                "Edit Mode", "Vertex Select", "Edge Select", "Face Select",
                "Mesh", "Vertex", "Edge", "Face", "UV",
                "Auto-Merge", "Edit Mode Overlays",
            ),
        ),
        Suite3DToolGroup(
            "Modeling", "Mesh Tools",
            listOf(
                "Select Box", "Select Circle", "Select Lasso",
                "Move", "Rotate", "Scale", "Transform", "Annotate", "Measure",
                "Extrude Region", "Extrude Along Normals", "Extrude Individual",
                "Extrude to Cursor", "Inset Faces", "Bevel", "Loop Cut",
                "Offset Edge Slide", "Knife", "Bisect", "Poly Build",
                "Spin", "Spin Duplicates", "Smooth", "Randomize",
                "Edge Slide", "Vertex Slide", "Shrink/Fatten", "Push/Pull",
                "Shear", "To Sphere", "Rip Region", "Rip Edge",
                "Merge", "Split", "Separate", "Dissolve", "Delete",
            ),
        ),

        // ── Sculpting ───────────────────────────────────────────────────
        Suite3DToolGroup(
            "Sculpting", "Sculpt Controls",
            listOf(
                "Sculpt Mode", "Sculpt", "Mask", "Face Sets",
                "Radius", "Strength", "Add", "Subtract",
                "Auto-Masking", "Symmetry", "Dyntopo", "Remesh",
            ),
        ),
        Suite3DToolGroup(
            "Sculpting", "Sculpt Brushes",
            listOf(
                "Draw", "Draw Sharp", "Clay", "Clay Strips", "Clay Thumb",
                "Layer", "Inflate", "Blob", "Crease",
                "Smooth", "Flatten", "Fill", "Scrape", "Multi-plane Scrape",
                "Pinch", "Grab", "Elastic Deform", "Snake Hook", "Thumb",
                "Pose", "Nudge", "Rotate", "Slide Relax", "Boundary",
                "Cloth", "Simplify", "Mask", "Draw Face Sets",
                "Multires Displacement Eraser",
                "Multires Displacement Smear", "Paint", "Smear",
                "Mesh Filter", "Cloth Filter", "Color Filter",
                "Mask by Color", "Face Set Edit",
            ),
        ),

        // ── Node editors ────────────────────────────────────────────────
        Suite3DToolGroup(
            "Nodes", "Shared Node Editor",
            listOf(
                "View", "Select", "Add", "Node", "Snap", "Auto-Offset",
                "Overlays", "Left Toolbar", "Right Sidebar", "Node Categories",
                "Group", "Ungroup", "Link", "Unlink", "Mute", "Frame", "Reroute",
            ),
        ),

        // ── Texturing ───────────────────────────────────────────────────
        Suite3DToolGroup(
            "UV Editing", "UV and Image Editor",
            listOf(
                "View Mode", "Paint Mode", "Mask Mode", "UV Sync",
                "Vertex Select", "Edge Select", "Face Select",
                "Island Select", "Image", "UV", "Render Slots",
                "Render Passes", "Display Channels", "Unwrap",
                "Smart UV Project", "Pack Islands",
                "Average Island Scale", "Pin", "Unpin",
                "Stitch", "Weld", "Align",
                "Brush", "Clone", "Fill", "Mask", "Soften", "Smear",
            ),
        ),

        // ── Animation ───────────────────────────────────────────────────
        Suite3DToolGroup(
            "Animation", "Timeline",
            listOf(
                "Playback", "Keying", "Auto-Key",
                "Play", "Pause", "Previous Frame", "Next Frame",
                "First Frame", "Last Frame", "Frame Range",
                "Start Frame", "End Frame", "Current Frame",
            ),
        ),
        Suite3DToolGroup(
            "Animation", "Dope Sheet",
            listOf(
                "Dope Sheet", "Action Editor", "Shape Key Editor",
                "Grease Pencil", "Mask", "Cache File",
                "View", "Select", "Marker", "Channel", "Key",
                "Filters", "Auto-Snap",
            ),
        ),
        Suite3DToolGroup(
            "Animation", "Graph Editor and Drivers",
            listOf(
                "Normalize", "F-Curve", "Modifiers", "Drivers",
                "Insert Keyframe", "Delete Keyframe", "Interpolation",
                "Extrapolation", "Handles", "Cycles", "Noise",
                "Generator", "Envelope", "Limits", "Stepped Interpolation",
            ),
        ),
        Suite3DToolGroup(
            "Animation", "NLA Editor",
            listOf(
                "Edit", "Track", "Strip",
                "Add Action Strip", "Add Transition", "Add Sound Strip",
                "Push Down", "Stash", "Blend Mode", "Influence", "Strip Time",
            ),
        ),

        // ── Video editing ───────────────────────────────────────────────
        Suite3DToolGroup(
            "Video Editing", "Video Sequencer",
            listOf(
                "Sequencer", "Preview", "Add", "Strip", "Image", "Channel",
                "Modifiers", "Proxy", "Movie", "Sound", "Scene",
                "Image Sequence", "Text", "Color", "Transform",
                "Speed Control", "Cross", "Gamma Cross", "Wipe", "Split",
                "Slip", "Mute", "Lock",
            ),
        ),
        Suite3DToolGroup(
            "Video Editing", "Movie Clip Editor",
            listOf(
                "Track", "Solve", "Detect Features", "Track Forward",
                "Track Backward", "Camera Solve", "Object Solve", "Stabilization",
                "Lens", "Reconstruction",
            ),
        ),

        // ── Scripting and utilities ─────────────────────────────────────
        Suite3DToolGroup(
            "Scripting", "Utility Editors",
            listOf(
                "Text Editor", "Python Console", "Info Editor", "Asset Browser",
                "New Text", "Open Text", "Run Script", "Save Text",
            ),
        ),
        Suite3DToolGroup(
            "Preferences", "Preferences",
            listOf(
                "Interface", "Themes", "Viewport", "Lights", "Editing",
                "Animation", "Extensions", "Add-ons", "Input", "Navigation",
                "Keymap", "System", "Save and Load", "File Paths", "Experimental",
            ),
        ),

        // ── Modifiers ───────────────────────────────────────────────────
        Suite3DToolGroup(
            "Modifiers", "Modifier Header",
            listOf(
                "On Cage", "Edit Mode", "Viewport", "Render",
                "Apply", "Duplicate", "Delete", "Reorder",
            ),
        ),
        Suite3DToolGroup(
            "Modifiers", "Edit Modifiers",
            listOf(
                "Data Transfer", "Mesh Cache", "Mesh Sequence Cache",
                "Normal Edit", "Weighted Normal", "UV Project", "UV Warp",
                "Vertex Weight Edit", "Vertex Weight Mix", "Vertex Weight Proximity",
            ),
        ),
        Suite3DToolGroup(
            "Modifiers", "Generate Modifiers",
            listOf(
                "Array", "Bevel", "Boolean", "Build", "Decimate",
                "Edge Split", "Geometry Nodes", "Mask", "Mirror",
                "Multiresolution", "Remesh", "Screw", "Skin", "Solidify",
                "Subdivision Surface", "Triangulate", "Volume to Mesh",
                "Weld", "Wireframe",
            ),
        ),
        Suite3DToolGroup(
            "Modifiers", "Deform Modifiers",
            listOf(
                "Armature", "Cast", "Curve", "Displace", "Hook",
                "Laplacian Deform", "Lattice", "Mesh Deform", "Shrinkwrap",
                "Simple Deform", "Smooth", "Corrective Smooth",
                "Laplacian Smooth", "Surface Deform", "Warp", "Wave",
            ),
        ),
        Suite3DToolGroup(
            "Modifiers", "Physics Modifiers",
            listOf(
                "Cloth", "Collision", "Dynamic Paint", "Explode",
                "Fluid", "Ocean", "Particle Instance", "Particle System",
                "Soft Body",
            ),
        ),

        // ── Constraints ─────────────────────────────────────────────────
        Suite3DToolGroup(
            "Constraints", "Shared Constraint Controls",
            listOf(
                "Target", "Owner Space", "Target Space", "Influence",
                "Mute", "Copy", "Delete", "Reorder",
            ),
        ),
        Suite3DToolGroup(
            "Constraints", "Motion Tracking",
            listOf("Camera Solver", "Follow Track", "Object Solver"),
        ),
        Suite3DToolGroup(
            "Constraints", "Transform Constraints",
            listOf(
                "Copy Location", "Copy Rotation", "Copy Scale",
                "Copy Transforms", "Limit Distance", "Limit Location",
                "Limit Rotation", "Limit Scale", "Maintain Volume",
                "Transform", "Transform Cache",
            ),
        ),
        Suite3DToolGroup(
            "Constraints", "Tracking Constraints",
            listOf(
                "Clamp To", "Damped Track", "IK", "Locked Track",
                "Spline IK", "Stretch To", "Track To",
            ),
        ),
        Suite3DToolGroup(
            "Constraints", "Relationship Constraints",
            listOf(
                "Action", "Armature", "Child Of", "Floor",
                "Follow Path", "Pivot", "Shrinkwrap",
            ),
        ),

        // ── Physics ─────────────────────────────────────────────────────
        Suite3DToolGroup(
            "Physics", "Simulation Systems",
            listOf(
                "Rigid Body", "Rigid Body Constraint", "Cloth",
                "Fluid Gas", "Fluid Liquid", "Collision", "Soft Body",
                "Dynamic Paint", "Force Fields", "Particles Emitter",
                "Particles Hair",
            ),
        ),

        // ── Materials ───────────────────────────────────────────────────
        Suite3DToolGroup(
            "Materials", "Material Slots",
            listOf(
                "New Material", "Material Slots", "Assign", "Select",
                "Deselect", "Link Material", "Unlink Material",
            ),
        ),
        Suite3DToolGroup(
            "Materials", "Principled BSDF Inputs",
            listOf(
                "Base Color", "Metallic", "Roughness", "IOR", "Alpha",
                "Normal", "Subsurface", "Specular", "Transmission", "Coat",
                "Sheen", "Emission", "Thin Film",
            ),
        ),

        // ── Rendering ───────────────────────────────────────────────────
        Suite3DToolGroup(
            "Rendering", "Cycles",
            listOf(
                "Device", "Sampling", "Denoise", "Light Paths", "Volumes",
                "Subdivision", "Motion Blur", "Film", "Performance",
            ),
        ),
        Suite3DToolGroup(
            "Rendering", "EEVEE",
            listOf(
                "Sampling", "Shadows", "Raytracing", "Fast GI",
                "Volumes", "Film",
            ),
        ),
        Suite3DToolGroup(
            "Rendering", "Color Management",
            listOf("AgX", "Filmic", "Look", "Exposure", "Gamma"),
        ),

        // ── Rigging and Grease Pencil ───────────────────────────────────
        Suite3DToolGroup(
            "Rigging", "Armature Data",
            listOf(
                "Pose Position", "Rest Position", "Bone Collections",
                "Display As", "Names", "Axes", "In Front",
            ),
        ),
        Suite3DToolGroup(
            "Rigging", "Bone Properties",
            listOf(
                "Transform", "Bendy Bones", "Relations", "Deform",
                "Inverse Kinematics", "Custom Shape",
            ),
        ),
        Suite3DToolGroup(
            "Rigging", "Pose and Weight Paint",
            listOf(
                "Pose Mode", "Pose", "Select", "Add Bone",
                "Extrude Bone", "Subdivide Bone", "Parent",
                "Clear Parent", "Automatic Weights", "Weight Paint",
                "Draw", "Blur", "Average", "Smear",
                "Gradient", "Sample Weight", "Normalize",
                "Normalize All", "Mirror", "Clean",
                "Limit Total", "Vertex Groups", "Shape Keys",
            ),
        ),
        Suite3DToolGroup(
            "Grease Pencil", "Modes",
            listOf(
                "Object Mode", "Edit Mode", "Draw Mode",
                "Sculpt Mode", "Weight Paint Mode", "Vertex Paint Mode",
            ),
        ),
        Suite3DToolGroup(
            "Grease Pencil", "Draw Header",
            listOf(
                "Material", "Vertex Color", "Stroke", "Fill",
                "Stabilizer", "Multiframe", "Stroke Placement",
                "Drawing Plane", "Guides",
            ),
        ),
        Suite3DToolGroup(
            "Grease Pencil", "Tools and Data",
            listOf(
                "Draw", "Fill", "Erase", "Tint", "Cutter", "Eyedropper",
                "Line", "Polyline", "Arc", "Curve", "Box", "Circle",
                "Interpolate", "Smooth", "Thickness", "Strength", "Grab",
                "Push", "Twist", "Pinch", "Randomize", "Clone",
                "Layers", "Onion Skinning", "Modifiers", "Visual Effects",
            ),
        ),

        // ── Geometry Nodes ──────────────────────────────────────────────
        Suite3DToolGroup(
            "Geometry Nodes", "Node Categories",
            listOf(
                "Attribute", "Color", "Curve", "Geometry", "Input", "Instances",
                "Material", "Mesh", "Output", "Simulation Zone",
                "Repeat Zone", "For Each Zone", "Point", "Text",
                "Texture", "Utilities", "Volume",
            ),
        ),
        Suite3DToolGroup(
            "Geometry Nodes", "Attributes and Geometry",
            listOf(
                "Attribute Statistic", "Blur Attribute", "Capture Attribute",
                "Domain Size", "Remove Named Attribute", "Store Named Attribute",
                "Bounding Box", "Convex Hull", "Delete Geometry",
                "Duplicate Elements", "Geometry Proximity", "Geometry to Instance",
                "Join Geometry", "Merge by Distance", "Raycast",
                "Separate Components", "Separate Geometry", "Set ID",
                "Set Position", "Transform Geometry",
            ),
        ),
        Suite3DToolGroup(
            "Geometry Nodes", "Mesh Nodes",
            listOf(
                "Mesh Boolean", "Dual Mesh", "Edge Paths to Curves",
                "Edge Paths to Selection", "Edges to Face Groups",
                "Extrude Mesh", "Flip Faces", "Mesh to Curve",
                "Mesh to Points", "Mesh to Volume", "Scale Elements",
                "Split Edges", "Subdivide Mesh", "Subdivision Surface",
                "Triangulate", "Cube", "Cone", "Cylinder", "Grid",
                "Icosphere", "Mesh Circle", "Mesh Line", "UV Sphere",
                "Set Shade Smooth", "Set Material",
            ),
        ),
        Suite3DToolGroup(
            "Geometry Nodes", "Curve Nodes",
            listOf(
                "Curve to Mesh", "Curve to Points", "Deform Curves on Surface",
                "Fill Curve", "Fillet Curve", "Resample Curve",
                "Reverse Curve", "Sample Curve", "Set Curve Radius",
                "Set Curve Tilt", "Trim Curve", "Curve Circle",
                "Curve Line", "Curve Spiral", "Quadrilateral",
                "Bezier Segment", "Star",
            ),
        ),
        Suite3DToolGroup(
            "Geometry Nodes", "Instances and Fields",
            listOf(
                "Instance on Points", "Instances to Points",
                "Realize Instances", "Rotate Instances", "Scale Instances",
                "Translate Instances", "Collection Info", "Object Info",
                "Position", "Normal", "Index", "ID", "Named Attribute",
                "Scene Time", "Input Rotation", "Distribute Points on Faces",
                "Distribute Points in Volume", "Points", "Points to Curves",
                "Points to Vertices", "Points to Volume", "String to Curves",
                "Value to String", "Join Strings",
            ),
        ),

        // ── File I/O ────────────────────────────────────────────────────
        Suite3DToolGroup(
            "File I/O", "File Browser",
            listOf(
                "Open", "Save", "Save As", "Increment Version",
                "Decrement Version", "Filters", "Bookmarks", "Recent Files",
                "Parent Directory", "New Directory", "Refresh", "File Search",
            ),
        ),
        Suite3DToolGroup(
            "File I/O", "Import and Export",
            listOf(
                "Collada DAE", "Universal Scene Description USD",
                "Alembic ABC", "SVG and PDF", "Wavefront OBJ",
                "Stanford PLY", "STL", "FBX",
                "glTF 2.0", "Scalable Vector Graphics SVG",
            ),
        ),

        // ── Objects and data ────────────────────────────────────────────
        Suite3DToolGroup(
            "Objects", "Lights",
            listOf(
                "Point Light", "Sun Light", "Spot Light", "Area Light",
                "Power", "Color", "Radius", "Spot Size", "Spot Blend", "Shape",
            ),
        ),
        Suite3DToolGroup(
            "Objects", "Cameras",
            listOf(
                "Perspective", "Orthographic", "Panoramic",
                "Depth of Field", "Sensor", "Background Images",
                "Passepartout", "Composition Guides",
                "Focal Length", "Focus Distance", "Aperture",
            ),
        ),
        Suite3DToolGroup(
            "Objects", "Specialty Object Data",
            listOf(
                "Curve", "Text and Font", "Metaball", "Lattice",
                "Resolution", "Bevel Depth", "Extrude", "Fill Mode",
                "Font", "Text Body", "Spacing", "Threshold",
                "Lattice Resolution",
            ),
        ),
        Suite3DToolGroup(
            "Painting", "Vertex and Texture Paint",
            listOf(
                "Vertex Paint", "Texture Paint", "Material", "Single Image",
                "Bleed", "Stencil", "Draw", "Soften", "Smear",
                "Clone", "Fill", "Mask",
            ),
        ),
        Suite3DToolGroup(
            "Pie Menus", "Built-in Pies",
            listOf(
                "Shading Z", "View Tilde", "Pivot Point Period",
                "Orientation Comma", "Mode Ctrl Tab", "Snap Shift S",
            ),
        ),
        Suite3DToolGroup(
            "Add-ons", "Requested Extensions",
            listOf(
                "Node Wrangler", "LoopTools", "Extra Objects", "Bool Tool",
                "F2", "Rigify", "Cell Fracture", "3D-Print Toolbox",
            ),
        ),

        // ── Node-specific controls ──────────────────────────────────────
        Suite3DToolGroup(
            "Shader Nodes", "Input",
            listOf(
                "Ambient Occlusion", "Attribute", "Bevel", "Camera Data",
                "Color Attribute", "Curves Info", "Fresnel", "Geometry",
                "Hair Info", "Layer Weight", "Light Path", "Object Info",
                "Particle Info", "Point Info", "RGB", "Tangent",
                "Texture Coordinate", "UV Map", "Value", "Volume Info",
                "Wireframe",
            ),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Output",
            listOf("AOV Output", "Light Output", "Material Output", "World Output"),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Shader",
            listOf(
                "Add Shader", "Background", "Diffuse BSDF", "Emission",
                "Glass BSDF", "Glossy BSDF", "Hair BSDF", "Holdout",
                "Metallic BSDF", "Mix Shader", "Principled BSDF",
                "Principled Hair BSDF", "Principled Volume", "Ray Portal BSDF",
                "Refraction BSDF", "Sheen BSDF", "Specular BSDF",
                "Subsurface Scattering", "Toon BSDF", "Translucent BSDF",
                "Transparent BSDF", "Volume Absorption", "Volume Scatter",
            ),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Texture",
            listOf(
                "Brick Texture", "Checker Texture", "Environment Texture",
                "Gabor Texture", "Gradient Texture", "IES Texture",
                "Image Texture", "Magic Texture", "Noise Texture",
                "Point Density", "Sky Texture", "Voronoi Texture",
                "Wave Texture", "White Noise Texture",
            ),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Color",
            listOf(
                "Brightness/Contrast", "Gamma", "Hue/Saturation/Value",
                "Invert Color", "Light Falloff", "Mix Color", "RGB Curves",
            ),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Vector",
            listOf(
                "Bump", "Displacement", "Mapping", "Normal", "Normal Map",
                "Vector Curves", "Vector Displacement", "Vector Rotate",
                "Vector Transform",
            ),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Converter",
            listOf(
                "Blackbody", "Clamp", "Color Ramp", "Combine Color",
                "Combine XYZ", "Float Curve", "Map Range", "Math",
                "RGB to BW", "Separate Color", "Separate XYZ", "Shader to RGB",
                "Vector Math", "Wavelength",
            ),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Script and Layout",
            listOf("Script OSL", "Frame", "Reroute"),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Input",
            listOf(
                "Bokeh Image", "Image", "Mask", "Movie Clip", "Render Layers",
                "RGB", "Scene Time", "Texture", "Time Curve", "Value",
            ),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Output",
            listOf("Composite", "File Output", "Split", "Viewer"),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Color",
            listOf(
                "Alpha Over", "Brightness/Contrast", "Color Balance",
                "Color Correction", "Exposure", "Gamma", "Hue Correct",
                "Hue/Saturation/Value", "Invert Color", "Mix Color",
                "Posterize", "RGB Curves", "Tone Map", "Z Combine",
            ),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Converter",
            listOf(
                "Alpha Convert", "Color Ramp", "Combine Color", "Combine XYZ",
                "ID Mask", "Math", "RGB to BW", "Separate Color",
                "Separate XYZ", "Set Alpha", "Switch View",
            ),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Filter",
            listOf(
                "Anti-Aliasing", "Bilateral Blur", "Blur", "Bokeh Blur",
                "Defocus", "Denoise", "Despeckle", "Dilate/Erode",
                "Directional Blur", "Filter", "Glare", "Inpaint",
                "Kuwahara", "Pixelate", "Sun Beams", "Vector Blur",
            ),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Vector",
            listOf("Map Range", "Map Value", "Normal", "Normalize", "Vector Curves"),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Matte",
            listOf(
                "Box Mask", "Channel Key", "Chroma Key", "Color Key",
                "Color Spill", "Cryptomatte", "Cryptomatte Legacy",
                "Difference Key", "Distance Key", "Double Edge Mask",
                "Ellipse Mask", "Keying", "Keying Screen", "Luminance Key",
            ),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Distort",
            listOf(
                "Corner Pin", "Crop", "Displace", "Flip", "Lens Distortion",
                "Map UV", "Movie Distortion", "Plane Track Deform", "Rotate",
                "Scale", "Stabilize 2D", "Transform", "Translate",
            ),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Texture Coordinate Outputs",
            listOf("Generated", "Normal", "UV", "Object", "Camera", "Window", "Reflection"),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Material Output Inputs",
            listOf("Surface", "Volume", "Displacement"),
        ),
        Suite3DToolGroup(
            "Shader Nodes", "Sky Models",
            listOf("Nishita", "Preetham", "Hosek Wilkie"),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Color Balance Modes",
            listOf("Lift Gamma Gain", "Offset Power Slope", "White Point"),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Filter Kernels",
            listOf("Soften", "Sharpen", "Box Sharpen", "Diamond Sharpen", "Laplace", "Sobel", "Prewitt", "Kirsch", "Shadow"),
        ),
        Suite3DToolGroup(
            "Compositor Nodes", "Glare Modes",
            listOf("Fog Glow", "Ghost", "Streaks", "Simple Star"),
        ),
    )
}
