# Stand-in for the site module of the JythonInterpreter plug-in's jythonlib.jar, which no registry
# serves. PythonProcessContext.start() imports it; it has nothing more to set up here.
