# Stand-in for BEPro3's R analysis, not the analysis itself: it writes the prey-by-bait
# frequencies of the data and a summary page to resultsDir.
source("prey_bait_frequencies.R")
freq <- prey.bait.frequencies(dataFilename, pedigreeFilename, sampleID, baitID, inputThreshold)
out <- function(suffix) file.path(resultsDir, paste0(analysisName, "_", suffix))
write.csv(data.frame(Prey = rownames(freq), freq, check.names = FALSE),
          out("PreyBait_Frequencies.csv"), row.names = FALSE)
writeLines(c(paste0("<html><body><h1>BEPro3 analysis summary: ", analysisName, "</h1>"),
             paste("<p>", nrow(freq), "prey,", ncol(freq), "baits, score threshold", inputThreshold, "</p>"),
             "</body></html>"), out("BEPro3_Analysis_Summary.html"))
cat("Prey-bait frequencies of", nrow(freq), "prey and", ncol(freq), "baits written to", resultsDir, "\n")
