package app.zenveto.studio.ui
