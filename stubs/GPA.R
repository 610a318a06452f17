# Stand-in for the Gilchrist protein association R analysis, not the analysis itself: it lists the
# prey-bait pairs whose frequency reaches cyt.assoc.prob.threshold in <analysis.name>-results.html.
source("prey_bait_frequencies.R")
freq <- prey.bait.frequencies(data.filename, pedigree.filename, sample.id.colname, bait.id.colname,
                              assoc.score.threshold)
pairs <- which(freq >= cyt.assoc.prob.threshold, arr.ind = TRUE)
rows <- paste0("<tr><td>", rownames(freq)[pairs[, 1]], "</td><td>", colnames(freq)[pairs[, 2]],
               "</td><td>", freq[pairs], "</td></tr>")
writeLines(c(paste0("<html><body><h1>Protein associations: ", analysis.name, "</h1><table border=\"1\">"),
             "<tr><th>Prey</th><th>Bait</th><th>Frequency</th></tr>", rows, "</table></body></html>"),
           file.path(results.dir, paste0(analysis.name, "-results.html")))
cat(nrow(pairs), "prey-bait pairs reach", cyt.assoc.prob.threshold, "\n")
