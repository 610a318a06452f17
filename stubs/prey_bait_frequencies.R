# Part of the stand-ins for the BEPro3 and GPA R analyses (BEPro3.R, GPA.R), not the analyses
# themselves: for every prey and bait, the fraction of that bait's samples whose score exceeds the
# threshold. The data file is a crosstab (first column the prey ID, one column per sample); the
# pedigree file names each sample's bait.
prey.bait.frequencies <- function(data.file, pedigree.file, sample.col, bait.col, threshold) {
  if (pedigree.file == "") stop("the pedigree file name is empty")
  data <- read.csv(data.file, stringsAsFactors = FALSE, check.names = FALSE)
  pedigree <- read.csv(pedigree.file, stringsAsFactors = FALSE, check.names = FALSE)
  for (col in c(sample.col, bait.col))
    if (!col %in% names(pedigree)) stop("column '", col, "' missing in pedigree file '", pedigree.file, "'")
  samples <- as.character(pedigree[[sample.col]])
  unknown <- setdiff(samples, names(data)[-1])
  if (length(unknown) > 0) stop("sample '", unknown[1], "' is not a column of data file '", data.file, "'")
  baits <- unique(as.character(pedigree[[bait.col]]))
  freq <- sapply(baits, function(b) rowMeans(data[samples[pedigree[[bait.col]] == b]] > threshold))
  freq <- matrix(freq, nrow = nrow(data), dimnames = list(as.character(data[[1]]), baits))
  freq
}
