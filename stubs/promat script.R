# Stand-in for the ProMAT R analysis that ProMAT sources, not the analysis itself. Per spot ID it
# fits a straight line of transformed intensity on transformed concentration from the standards,
# writes the lines to standard_curves.csv and estimates sample concentrations into results.html.
log.promat <- function(x) log(1 + x)
exp.promat <- function(x) exp(x) - 1

read.input <- function(file) {
  if (!file.exists(file)) stop("file not found: '", file, "'")
  read.csv(file, stringsAsFactors = FALSE, check.names = FALSE)
}
need.columns <- function(d, columns, file) {
  missing <- setdiff(columns, names(d))
  if (length(missing) > 0) stop("column '", paste(missing, collapse = "', '"), "' missing in '", file, "'")
}
# One row per spot of each data file named in the experiment info, for the layout's spot IDs
read.spots <- function(directory, layout.file, experiment.file) {
  layout <- read.input(layout.file)
  need.columns(layout, spot.id.colname, layout.file)
  experiment <- read.input(experiment.file)
  need.columns(experiment, "File", experiment.file)
  spots <- NULL
  for (f in experiment$File) {
    path <- file.path(directory, f)
    d <- read.input(path)
    need.columns(d, c(spot.id.colname, spot.intensity.colname), path)
    d <- d[d[[spot.id.colname]] %in% layout[[spot.id.colname]], ]
    spots <- rbind(spots, data.frame(File = rep(f, nrow(d)), Spot = d[[spot.id.colname]],
                                     Intensity = d[[spot.intensity.colname]], stringsAsFactors = FALSE))
  }
  merge(spots, experiment, by = "File")
}

forward.intensity <- match.fun(intensity.forward.transform)
forward.concentration <- match.fun(concentration.forward.transform)
inverse.concentration <- match.fun(concentration.inverse.transform)

standards <- read.spots(standards.directory, standards.array.layout, standards.experiment.info)
need.columns(standards, "Concentration", standards.experiment.info)
curves <- do.call(rbind, lapply(split(standards, standards$Spot), function(s) {
  fit <- coef(lm(forward.intensity(Intensity) ~ forward.concentration(Concentration), data = s))
  data.frame(Spot = s$Spot[1], Intercept = fit[[1]], Slope = fit[[2]], stringsAsFactors = FALSE)
}))
if (create.standard.curves) {
  write.csv(curves, file.path(output.directory, "standard_curves.csv"), row.names = FALSE)
}
cat("Standard curves:", nrow(curves), "spot IDs from", nrow(standards), "standard spots\n")

if (samples.directory != "") {
  samples <- read.spots(samples.directory, samples.array.layout, samples.experiment.info)
  line <- curves[match(samples$Spot, curves$Spot), ]
  samples$Concentration <- inverse.concentration((forward.intensity(samples$Intensity) - line$Intercept) / line$Slope)
  rows <- paste0("<tr><td>", samples$File, "</td><td>", samples$Spot, "</td><td>", samples$Intensity,
                 "</td><td>", signif(samples$Concentration, 6), "</td></tr>")
  writeLines(c("<html><body><h1>ProMAT results</h1><table border=\"1\">",
               "<tr><th>File</th><th>Spot</th><th>Intensity</th><th>Concentration</th></tr>", rows,
               "</table></body></html>"), file.path(output.directory, "results.html"))
  cat("Sample concentrations:", nrow(samples), "spots\n")
}
