# Stand-in for the ProMAT R library, not the library itself. The build saves it as
# ProMAT_Library.RData, which BASEMassInputFileCreator has R load.
# The layout's first column holds the spot IDs; every data file named in the experiment file's
# File column holds that column too, and its values in the first other numeric column.
create.BASE.mass.input.matrix <- function(directory, layout.file, experiment.file) {
  layout <- read.csv(layout.file, stringsAsFactors = FALSE, check.names = FALSE)
  experiment <- read.csv(experiment.file, stringsAsFactors = FALSE, check.names = FALSE)
  if (nrow(layout) == 0) stop("no spot IDs in layout file ", layout.file)
  if (!"File" %in% names(experiment)) stop("no column File in experiment file ", experiment.file)
  id.col <- names(layout)[1]
  result <- data.frame(unique(layout[[1]]), check.names = FALSE)
  names(result) <- id.col
  for (f in experiment$File) {
    path <- file.path(directory, f)
    if (!file.exists(path)) stop("data file not found: ", path)
    d <- read.csv(path, stringsAsFactors = FALSE, check.names = FALSE)
    if (!id.col %in% names(d)) stop("no column ", id.col, " in data file ", path)
    values <- Filter(is.numeric, d[names(d) != id.col])
    if (length(values) == 0) stop("no numeric column in data file ", path)
    result[[f]] <- values[[1]][match(result[[id.col]], d[[id.col]])]
  }
  result
}
