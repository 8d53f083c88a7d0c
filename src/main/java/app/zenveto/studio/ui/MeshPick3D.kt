/*
 * Lists the three mesh element kinds a pick can target: vertex, edge and face.
 */
package app.zenveto.studio.ui

enum class MeshPick3D { Vertex, Edge, Face }
